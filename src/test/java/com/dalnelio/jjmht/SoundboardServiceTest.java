/*
 * Checks SoundboardService under Robolectric with a one-track asset playlist and every media
 * source reporting 1000 ms. A PLAY start must leave it Playing after one idle and request
 * transient audio focus that allows ducking; a global noisy broadcast must then pause it. The
 * service is only created, not started, so the playlist is set before the PLAY start reaches it.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playsWithFocusAndPausesWhenAudioBecomesNoisy() {
        Application app = RuntimeEnvironment.getApplication();
        // A 1000 ms track that prepares with no delay, so a single idle is enough to reach
        // Playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        service.setPlaylist(AudioServiceTest.playlist("asset", "tone.wav"));

        controller.withIntent(new Intent("com.dalnelio.jjmht.soundboard.action.PLAY")).startCommand(0, 1);
        AudioServiceTest.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The focus request is read back from the shadow AudioManager after PLAY.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

        // Sent through the application, not LocalBroadcastManager, as the system sends it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle();
        // Noisy audio pauses playback rather than stopping it.
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }
}
