package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.dalnelio.jjmht.SetRingtoneService.";

    @Test
    public void copiesTheTrackAndSetsItOrAnswersError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dropping PREFIX leaves "RINGTONE_SET" or "ERROR".
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Nothing is made bindable here; the host only delivers the starts and runs the looper.
        ServiceHost host = new ServiceHost();

        AudioItem tone = new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", tone)
                .putExtra(PREFIX + "AUDIO_FOLDER", AudioServiceTest.FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.await(() -> answers.size() == 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav");
        assertEquals("RINGTONE_SET", answers.get(0));
        // A non-empty copy shows the asset's bytes were written.
        assertTrue(copy.length() > 0);
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        AudioItem missing = new AudioItem("http://127.0.0.1:9/missing.wav", "Missing", "", AudioItem.TrackType.FILE);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", missing)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.await(() -> answers.size() == 2);
        assertEquals("ERROR", answers.get(1));
        // Ends the service that the host created for the two starts.
        host.destroy();
    }
}
