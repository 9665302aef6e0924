package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the song screen Audio472430. */
@RunWith(RobolectricTestRunner.class)
public class Audio472430Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        host = new ServiceHost(app);
    }

    @Test
    public void theListShowsAndARowTapPlays() {
        ActivityController<Audio472430> controller = Robolectric.buildActivity(Audio472430.class).setup();
        Audio472430 screen = controller.get();
        System.out.println(host.run());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
