/*
 * Tests the card player screens on the old text protocol: the app writes short texts such as
 * "ak0114", and the speaker answers with texts. They cover the song list transfer and the
 * transport buttons, which send nothing until the speaker reports card mode. They also cover
 * play-mode and volume commands, leaving card mode, and the playlist screen.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.image;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The card player on the speaker: the test plays the speaker. */
@RunWith(RobolectricTestRunner.class)
public class CardPlayerTest {

    /** The speaker starts a song list, sends two titles; `over` ends the transfer. */
    private static void sendList(Speaker s, boolean over) {
        MainApplication app = (MainApplication) s.app;
        // "TC0001" opens a transfer, and the app's list-over flag must then be false. "LISTOK"
        // closes the transfer and sets it back.
        s.sendOld("TC0001", () -> !app.isPlaylist_send_over());
        s.send(Speaker.packet(Speaker.title("00012Rain")));
        s.send(Speaker.packet(Speaker.title("00013Sea")));
        Speaker.waitUntil(() -> app.getMyMusiclist().size() == 2, 5000);
        if (over) s.sendOld("LISTOK", app::isPlaylist_send_over);
    }


    private static void key(Activity a, int code, long time) {
        // Down time and event time are the same, so each call is a separate press at the given
        // moment.
        a.onKeyDown(code, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
    }

    @Test
    public void listTapControlsAndVolume() throws Exception {
        Speaker s = new Speaker().connect();
        MainApplication app = (MainApplication) s.app;
        ActivityController<TF_MainActivity> screen = Robolectric.buildActivity(TF_MainActivity.class).setup();
        TF_MainActivity tf = screen.get();
        s.waitToHear("ak0114");

        sendList(s, false);
        ListView list = tf.findViewById(R.id.playlist);
        Speaker.waitUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("Rain", list.getAdapter().getItem(0));
        assertEquals("Sea", list.getAdapter().getItem(1));
        s.clear();
        tf.findViewById(R.id.getplaylist).performClick();
        s.waitToHear("ak0114");
        // the refresh emptied the list: a list update shows no rows
        s.app.sendBroadcast(new Intent(MainService.SEND_BT_STATUS).putExtra("status_change_code", 3));
        Speaker.idle();
        assertEquals(0, list.getCount());
        sendList(s, true);

        s.clear();
        // The row position chooses the text: row 0 sends "SD000C", and row 1 sends "SD000D" in the
        // last test.
        list.performItemClick(null, 0, 0);
        s.waitToHear("SD000C");
        ImageView play = tf.findViewById(R.id.play_button);
        assertNotNull(play);

        // not in card mode yet: the transport buttons send nothing
        play.performClick();
        tf.findViewById(R.id.next_button).performClick();
        s.sendOld("MD0002", () -> app.getCurMode() == MainApplication.CUR_MODE_TF);
        s.waitToHear("ak0108");
        s.clear();
        play.performClick();
        tf.findViewById(R.id.prev_button).performClick();
        tf.findViewById(R.id.next_button).performClick();
        tf.findViewById(R.id.play_all_button).performClick();
        tf.findViewById(R.id.shuffle_button).performClick();
        tf.findViewById(R.id.repeat_all_button).performClick();
        s.waitToHear("XD0002");
        // The six taps give six texts in tap order. Play, previous and next send ak0005, ak0007
        // and ak0006; play all, shuffle and repeat all send XD0000, XD0003 and XD0002.
        assertEquals("ak0005ak0007ak0006XD0000XD0003XD0002", s.heardText());

        s.sendOld("XD0002", () -> app.getCurPlayMode() == MainApplication.CUR_PLAY_REPEAT_ALL);
        assertEquals(R.drawable.repeat_all_on, image(tf, R.id.repeat_all_button));
        s.sendOld("PY0001", app::isPlay_status);
        assertEquals(R.drawable.pause_ico1, image(tf, R.id.play_button));
        s.sendOld("u004eu0050u004cu0041u0059u0052u0061u0069u006e", () -> "Rain".equals(app.getCurTitle()));
        assertEquals("Rain", ((TextView) tf.findViewById(R.id.tf_main_music_title)).getText().toString());
        s.clear();
        // With repeat all confirmed on, another tap on the same button sends XD0001.
        tf.findViewById(R.id.repeat_all_button).performClick();
        s.waitToHear("XD0001");

        // volume: the bar on release, then keys one step at a time until the speaker answers
        SeekBar bar = tf.findViewById(R.id.volumebar);
        s.clear();
        bar.setProgress(50);
        // The bar is five times the volume: bar 50 sends volume 10 as "VL000A", and "VL0003" from
        // the speaker later moves the bar to 15.
        tf.vol_onSeekBarChange.onStopTrackingTouch(bar);
        s.waitToHear("VL000A");
        long now = SystemClock.uptimeMillis();
        key(tf, KeyEvent.KEYCODE_VOLUME_UP, now);
        // Two presses before any answer send a single step, to 11, and move the bar only to 55.
        // Once the speaker confirms 11, the next press goes to 12 and moves the bar to 60.
        key(tf, KeyEvent.KEYCODE_VOLUME_UP, now + 100);
        s.waitToHear("VL000B");
        assertEquals(55, bar.getProgress());
        s.sendOld("VL000B", () -> app.getCurVolume() == 11);
        key(tf, KeyEvent.KEYCODE_VOLUME_UP, now + 200);
        s.waitToHear("VL000C");
        assertEquals(60, bar.getProgress());
        s.sendOld("VL0003", () -> bar.getProgress() == 15);

        // closed while playing: the playing dots stop
        TextView dots = tf.findViewById(R.id.playing_meassage);
        // After destroy, two simulated seconds on the main looper must leave the dots text
        // unchanged.
        screen.pause().stop().destroy();
        String shown = dots.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, dots.getText().toString());
    }

    @Test
    public void leavingCardModeClosesAndOpensTheNewModesScreen() throws Exception {
        Speaker s = new Speaker().connect();
        s.app.getSharedPreferences("config", 0).edit().putBoolean("isSelect", true).putInt("model", 0).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.tf_button).performClick();
        s.waitToHear("ak0086");
        // The card button sends "ak0086" and starts the card screen for a result. "MD0000"
        // finishes that screen with RESULT_OK, and home then opens the music screen.
        Intent open = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        TF_MainActivity tf = Robolectric.buildActivity(TF_MainActivity.class, open).setup().get();
        s.sendOld("MD0000", tf::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tf).getResultCode());

        shadowOf(home.get()).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(MusicMainActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistScreenSendsTappedSongAndCloses() throws Exception {
        Speaker s = new Speaker().connect();
        play_listActivity screen = Robolectric.buildActivity(play_listActivity.class).setup().get();
        sendList(s, false);
        ListView list = screen.findViewById(R.id.playlist);
        Speaker.waitUntil(() -> list.getAdapter().getCount() == 2, 5000);
        s.clear();
        screen.findViewById(R.id.getplaylist).performClick();
        s.waitToHear("ak0114");
        sendList(s, true);
        Speaker.waitUntil(() -> list.getAdapter().getCount() == 2, 5000);
        s.clear();
        // After this refresh and the tap on row 1, the buffer holds only "SD000D", and the screen
        // closes.
        screen.findViewById(R.id.getplaylist).performClick();
        list.performItemClick(null, 1, 1);
        s.waitToHear("SD000D");
        assertEquals("SD000D", s.heardText());
        assertTrue(screen.isFinishing());
    }
}
