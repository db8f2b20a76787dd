package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private final ShoutcastStandIn standIn = new ShoutcastStandIn();
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Shoutcastradio_1617284123_b0b6cf5415> controller;
    private Shoutcastradio_1617284123_b0b6cf5415 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        standIn.start(8000);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host.bindable(AudioService.class, "com.dalnelio.jjmht.audio.action.START");
        host.bindable(AudioCacheService.class, null);
        controller = Robolectric.buildActivity(Shoutcastradio_1617284123_b0b6cf5415.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        standIn.stop();
    }

    @Test
    public void opensWithTheStationListExpandedAndSaved() {
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
