/*
 * Tests the alarm screen, its time and minute pickers and the aroma part of the alarm. Each test
 * stores a model in the config preferences, opens the screen, and checks what it shows from the
 * speaker's frames. It also checks the single command 52 frame the screen writes after each
 * change.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.started;
import static com.allaria.doss2014.emoi20.Screens.text;
import static com.allaria.doss2014.emoi20.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.allaria.doss2014.emoi20.WheelView.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Alarms and schedules: the test plays the speaker in the new protocol. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Holds six alarms of hour, minute and on flag. The order is alarm 1, alarm 2, auto light on,
     * auto light off, auto music on and auto music off, as the tests read them. Each test expects
     * these values unchanged except in the slots it edits.
     */
    private static final int[] DEFAULTS = {6, 30, 0, 7, 30, 0, 13, 30, 0, 17, 30, 0, 13, 30, 0, 17, 30, 0};

    private static Speaker speaker(int model) throws Exception {
        Speaker s = new Speaker().connect();
        // The model decides what the screen offers: with model 0 the aroma row is GONE, and with
        // model 3 it is visible.
        s.app.getSharedPreferences("config", 0).edit().putBoolean("isSelect", true).putInt("model", model).commit();
        s.newProtocol();
        return s;
    }

    private static AlarmActivity openAlarms() {
        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Speaker.idle();
        return alarms;
    }



    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        Speaker.idle();
    }

    /** Command 52 with the given alarm bytes, as the app writes it. */
    private static byte[] command52(int... alarm) {
        // Prepends 52 to the alarm values and frames them as the app does, so the comparison is
        // exact byte for byte.
        int[] body = new int[alarm.length + 1];
        body[0] = 52;
        System.arraycopy(alarm, 0, body, 1, alarm.length);
        return Speaker.frame(body);
    }

    private static void waitFor52(Speaker s, int... alarm) {
        byte[] expected = command52(alarm);
        // Waits up to five seconds and then compares the whole buffer, so an extra or repeated
        // frame fails. Clearing it lets the next expectation start from empty.
        Speaker.waitUntil(() -> s.heard().length >= expected.length, 5000);
        assertArrayEquals(expected, s.heard());
        s.clear();
    }


    @Test
    public void alarmScreenShowsTheSpeakersAlarms() throws Exception {
        Speaker s = speaker(0);
        AlarmActivity alarms = openAlarms();
        assertEquals("6:30 am", text(alarms, R.id.alarm1_time_title));
        assertEquals("5:30 pm", text(alarms, R.id.auto_light_off_title));
        assertEquals(View.GONE, alarms.findViewById(R.id.alarm_aroma_enable).getVisibility());

        // After three leading bytes come the same six triples: 7:15 with flag 0xff, 8:05 with 0,
        // 19:00 with 0, 22:45 with 0x80, then 0:00 and 23:59. The switches then read on, off, on,
        // off.
        s.send(Speaker.frame(0x04, 0x33, 0x55, 7, 15, 0xff, 8, 5, 0, 19, 0, 0, 22, 45, 0x80, 0, 0, 0, 23, 59, 0,
                20, 10, 0, 120, 0, 1));
        Speaker.waitUntil(() -> text(alarms, R.id.alarm1_time_title).equals("7:15 am"), 5000);
        assertEquals("8:05 am", text(alarms, R.id.alarm2_time_title));
        assertEquals("7:00 pm", text(alarms, R.id.auto_light_on_title));
        assertEquals("10:45 pm", text(alarms, R.id.auto_light_off_title));
        assertEquals("12:00 am", text(alarms, R.id.auto_music_on_title));
        assertEquals("11:59 pm", text(alarms, R.id.auto_music_off_title));
        assertEquals(List.of(true, false, true, false), Arrays.asList(
                ((CompoundButton) alarms.findViewById(R.id.alarm1_switch)).isChecked(),
                ((CompoundButton) alarms.findViewById(R.id.alarm2_switch)).isChecked(),
                ((CompoundButton) alarms.findViewById(R.id.auto_light_switch)).isChecked(),
                ((CompoundButton) alarms.findViewById(R.id.auto_music_switch)).isChecked()));

        // the phone set to 24 hours
        Settings.System.putString(s.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // A screen opened after the setting change shows 22:45 with no am or pm.
        AlarmActivity alarms24 = openAlarms();
        assertEquals("22:45", text(alarms24, R.id.auto_light_off_title));
    }

    @Test
    public void pickedTimeGoesOutAsCommand52AndCancelChangesNothing() throws Exception {
        Speaker s = speaker(0);
        AlarmActivity alarms = openAlarms();
        alarms.findViewById(R.id.alarm1_time_button).performClick();
        Activity picker = started(alarms);
        WheelView minutes = picker.findViewById(R.id.minute_set);
        assertEquals(30, minutes.getCurrentItem());
        // In 12-hour mode, index 5 is hour 6. Choosing pm below turns it into 18 in the frame.
        assertEquals(5, ((WheelView) picker.findViewById(R.id.hour_set)).getCurrentItem());
        // Dragging up by two of these steps turns the minutes from 30 to 32.
        float step = minutes.TEXT_SIZE * 2;
        touch(minutes, MotionEvent.ACTION_DOWN, 10, 3 * step);
        touch(minutes, MotionEvent.ACTION_MOVE, 10, step);
        touch(minutes, MotionEvent.ACTION_UP, 10, step - 1);
        assertEquals(32, minutes.getCurrentItem());
        ((WheelView) picker.findViewById(R.id.am_pm_set)).setCurrentItem(1);
        picker.findViewById(R.id.done).performClick();
        Speaker.idle();
        assertTrue(picker.isFinishing());
        assertEquals("6:32 pm", text(alarms, R.id.alarm1_time_title));
        int[] sent = DEFAULTS.clone();
        sent[0] = 18;
        sent[1] = 32;
        waitFor52(s, sent);

        alarms.findViewById(R.id.auto_music_off_time_button).performClick();
        Activity cancelled = started(alarms);
        cancelled.findViewById(R.id.cancel).performClick();
        Speaker.idle();
        assertTrue(cancelled.isFinishing());
        assertEquals("5:30 pm", text(alarms, R.id.auto_music_off_title));
        // The pause and second idle give any late send time to appear before checking that the
        // cancelled picker sent nothing.
        Thread.sleep(100);
        Speaker.idle();
        assertEquals(0, s.heard().length);
    }

    @Test
    public void switchTouchSendsItsFlag() throws Exception {
        Speaker s = speaker(1);
        AlarmActivity alarms = openAlarms();
        tap(alarms.findViewById(R.id.alarm2_switch));
        int[] sent = DEFAULTS.clone();
        // The alarm 2 switch sets only its own flag, to 0xff. The auto light switch then sets both
        // its on and off flags, and the earlier change stays in the second frame.
        sent[5] = 0xff;
        waitFor52(s, sent);
        tap(alarms.findViewById(R.id.auto_light_switch));
        sent[8] = 0xff;
        sent[11] = 0xff;
        waitFor52(s, sent);
    }

    @Test
    public void aromaAlarmPartWithMinutePicker() throws Exception {
        Speaker s = speaker(3);
        AlarmActivity alarms = openAlarms();
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.alarm_aroma_enable).getVisibility());
        assertEquals(View.GONE, alarms.findViewById(R.id.alarm_aroma_level).getVisibility());
        assertEquals("1 " + s.app.getString(R.string.hours), text(alarms, R.id.mist_time_title));

        alarms.findViewById(R.id.mist_time).performClick();
        Activity minutes = started(alarms);
        minutes.findViewById(R.id.time_540).performClick();
        minutes.findViewById(R.id.done).performClick();
        Speaker.idle();
        // Model 3 widens the frame to 24 values: 13 and 30, a zero, the run time low byte first,
        // and a level. Here 360 minutes is 0x68 then 0x01, and it shows as 6 hours.
        int[] sent = Arrays.copyOf(DEFAULTS, 24);
        sent[18] = 13;
        sent[19] = 30;
        sent[21] = 360 & 0xff;
        sent[22] = 360 >> 8;
        waitFor52(s, sent);
        assertEquals("6 " + s.app.getString(R.string.hours), text(alarms, R.id.mist_time_title));

        // the speaker reports the high level and 300 minutes: the picker offers 180 at most
        int[] high = sent.clone();
        high[21] = 300 & 0xff;
        high[22] = 300 >> 8;
        high[23] = 1;
        int[] ack = new int[27];
        ack[0] = 0x04;
        ack[1] = 0x33;
        ack[2] = 0x55;
        System.arraycopy(high, 0, ack, 3, 24);
        s.send(Speaker.frame(ack));
        Speaker.waitUntil(() -> text(alarms, R.id.mist_time_title).startsWith("5 "), 5000);
        alarms.findViewById(R.id.mist_time).performClick();
        minutes = started(alarms);
        assertEquals(View.GONE, minutes.findViewById(R.id.time_240).getVisibility());
        minutes.findViewById(R.id.time_120).performClick();
        minutes.findViewById(R.id.done).performClick();
        Speaker.idle();
        high[21] = 120;
        high[22] = 0;
        waitFor52(s, high);
    }

    @Test
    public void timeSetActivityBroadcastsThePickedTime() throws Exception {
        Speaker s = speaker(0);
        Settings.System.putString(s.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // In 24-hour mode the am/pm wheel is GONE and index 21 is hour 21. Done broadcasts command
        // 17 with the hour, the minute and the index the picker was opened with, then finishes.
        Intent open = new Intent(s.app, TimeSetActivity.class).putExtra("time", 0x0A1E).putExtra("index", 2);
        TimeSetActivity picker = Robolectric.buildActivity(TimeSetActivity.class, open).setup().get();
        assertEquals(View.GONE, picker.findViewById(R.id.am_pm_set).getVisibility());
        ((WheelView) picker.findViewById(R.id.hour_set)).setCurrentItem(21);
        picker.findViewById(R.id.done).performClick();
        Intent sent = shadowOf(s.app).getBroadcastIntents().get(shadowOf(s.app).getBroadcastIntents().size() - 1);
        assertEquals(MainService.SEND_MESSAGE, sent.getAction());
        assertEquals(List.of(17, 21, 30, 2), List.of(sent.getIntExtra("cmd", -1), sent.getIntExtra("hour", -1),
                sent.getIntExtra("minute", -1), sent.getIntExtra("index", -1)));
        assertTrue(picker.isFinishing());
    }
}
