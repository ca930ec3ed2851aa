package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalroren.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingerTest {

    @Test
    public void playDialingLoopsTheDialingSoundUntilStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataSource source = DataSource.toDataSource("android.resource://com.dalroren/" + R.raw.dialing);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));

        Ringer ringer = new Ringer(context);
        ringer.playDialing();

        Field field = Ringer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(ringer);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(source, shadowOf(player).getDataSource());

        ringer.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(null, field.get(ringer));
    }
}
