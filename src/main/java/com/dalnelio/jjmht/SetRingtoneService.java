/*
 * Handles one request per intent on the IntentService worker thread. It reads the audio item, an
 * optional asset folder and the sound type from extras. It then streams the track from the app's
 * assets or over the network into the public media directory that fits the type, and registers
 * that file as the default sound for the type. The outcome is always reported as a local broadcast
 * whose action is either the set constant or the error constant.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the chosen track to shared storage and sets it as the ringtone, notification or alarm
 * sound, answering RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dalnelio.jjmht.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dalnelio.jjmht.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dalnelio.jjmht.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.dalnelio.jjmht.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.dalnelio.jjmht.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer, so only a finished copy followed by registration switches it
        // to the set answer.
        String answer = RINGTONE_ERROR;

        // Alarm goes to Alarms and notification to Notifications. Every other type value, ringtone
        // included, goes to Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The file is named after the URL's last path segment, e.g. "tracks/song.mp3" gives
        // song.mp3. A later request with the same name overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // The folder is prefixed only when it is non-empty, e.g. folder "f" and url "x.mp3" give
        // "f/x.mp3". A null or empty folder uses the url as the asset path.
        String assetPath = (folder != null && !folder.isEmpty()) ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isLocal() ? getAssets().open(assetPath) : new URL(item.url).openStream()) {
            // The directory is created only after the source has opened. A failure to create it
            // shows up as an IOException from FileOutputStream and ends in the error answer.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at end of stream or 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the output stream has closed, so the file that gets registered is
            // complete.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            answer = RINGTONE_SET;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on success and on failure alike, so a listener always gets exactly one answer per
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }
}
