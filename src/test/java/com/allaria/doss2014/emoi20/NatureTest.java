package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.image;
import static com.allaria.doss2014.emoi20.Screens.text;
import static com.allaria.doss2014.emoi20.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.allaria.doss2014.emoi20.WheelView.WheelView;
import com.allaria.doss2014.emoi20.music.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Nature sounds and the sleep timer, played through MusicService. */
@RunWith(RobolectricTestRunner.class)
public class NatureTest {
    private Speaker speaker;
    private MusicService music;

    @Before
    public void setUp() {
        speaker = new Speaker();
        for (int id : new int[] {R.raw.nature_bird, R.raw.nature_water, R.raw.nature_sea, R.raw.nature_rain}) {
            Uri uri = Uri.parse("android.resource://" + speaker.app.getPackageName() + "/" + id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(speaker.app, uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        music = speaker.startMusicService();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        speaker.deliver(music);
    }

    @Test
    public void natureSoundsPlaySkipAndSetTheVolume() throws Exception {
        speaker.connect();
        NatureMainActivity nature = Robolectric.buildActivity(NatureMainActivity.class).setup().get();
        speaker.deliver(music);
        click(nature, R.id.water_ima);
        assertTrue(music.isActive() && music.isPlaying());
        assertEquals(1, music.getCurrentNatureId());
        assertEquals(R.drawable.emoi_water_s_ico, image(nature, R.id.water_ima));
        assertEquals(R.drawable.emoi_bird_icco, image(nature, R.id.bird_ima));
        assertEquals(R.drawable.pause_ico1, image(nature, R.id.play_button));

        click(nature, R.id.next_button);
        assertEquals(R.drawable.emoi_sea_s_ico, image(nature, R.id.sea_ima));
        click(nature, R.id.next_button);
        click(nature, R.id.next_button);
        assertEquals(0, music.getCurrentNatureId());
        click(nature, R.id.prev_button);
        assertEquals(R.drawable.emoi_rain_s_ico, image(nature, R.id.rain_ima));
        click(nature, R.id.play_button);
        assertEquals(MusicService.State.Paused, music.getState());
        assertEquals(R.drawable.play_ico1, image(nature, R.id.play_button));
        click(nature, R.id.play_button);
        assertEquals(MusicService.State.Playing, music.getState());

        SeekBar bar = nature.findViewById(R.id.volumebar);
        bar.setProgress(50);
        nature.volumeListener.onStopTrackingTouch(bar);
        speaker.waitToHear("VL000A");
        AudioManager audio = speaker.app.getSystemService(AudioManager.class);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(nature, R.id.timer_button);
        assertEquals(TimerActivity.class.getName(),
                shadowOf(nature).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sleepTimerCountsDownStopsTheSoundAndTurnsOff() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        speaker.deliver(music);
        music.onStartCommand(new Intent(MusicService.ACTION_PLAY_NATURE).putExtra("EXTRA_ID", 2), 0, 1);
        assertTrue(music.isPlaying());

        // the wheels: cancel changes nothing, done returns the picked time
        timer.findViewById(R.id.enter_timer).performClick();
        Intent pick = shadowOf(timer).getNextStartedActivityForResult().intent;
        TimerInputActivity input = Robolectric.buildActivity(TimerInputActivity.class, pick).setup().get();
        input.findViewById(R.id.cancel).performClick();
        shadowOf(timer).receiveResult(pick, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals(0, music.getRemainingSeconds());

        input = Robolectric.buildActivity(TimerInputActivity.class, pick).setup().get();
        WheelView minutes = input.findViewById(R.id.minute_set);
        float step = minutes.TEXT_SIZE * 2;
        touch(minutes, MotionEvent.ACTION_DOWN, 10, 3 * step);
        touch(minutes, MotionEvent.ACTION_MOVE, 10, step);
        touch(minutes, MotionEvent.ACTION_UP, 10, step);
        assertEquals(2, input.selectedMinute);
        input.findViewById(R.id.done).performClick();
        assertEquals(1, shadowOf(input).getResultCode());
        shadowOf(timer).receiveResult(pick, 1, shadowOf(input).getResultIntent());
        assertEquals(120, music.getRemainingSeconds());
        assertEquals("0 02 00", text(timer, R.id.hour_set) + " " + text(timer, R.id.minute_set) + " "
                + text(timer, R.id.second_set));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("01 59", text(timer, R.id.minute_set) + " " + text(timer, R.id.second_set));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(0, music.getRemainingSeconds());
        assertEquals(MusicService.State.Stopped, music.getState());
        assertFalse(timer.findViewById(R.id.off_button).isEnabled());

        shadowOf(timer).receiveResult(pick, 1, new Intent().putExtra("time", 1 * 256));
        assertEquals(3600, music.getRemainingSeconds());
        assertTrue(timer.findViewById(R.id.off_button).isEnabled());
        timer.findViewById(R.id.off_button).performClick();
        assertEquals(0, music.getRemainingSeconds());
        assertEquals("00", text(timer, R.id.minute_set));
    }
}
