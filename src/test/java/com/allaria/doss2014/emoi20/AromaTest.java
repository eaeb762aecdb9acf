/*
 * Tests the aroma diffuser screen and the aroma alarm screen on models 2 and 3, with frames the
 * test sends as the speaker. Each screen must ask for its state once on opening and redraw from
 * the answer. It must also send one command frame per change, with the run time capped at 180
 * minutes while level 100 is chosen.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.allaria.doss2014.emoi20.Screens.image;
import static com.allaria.doss2014.emoi20.Screens.started;
import static com.allaria.doss2014.emoi20.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The aroma diffuser and its alarm: the test plays the speaker in the new protocol. */
@RunWith(RobolectricTestRunner.class)
public class AromaTest {

    private static Speaker speaker(int model) throws Exception {
        Speaker s = new Speaker().connect();
        s.app.getSharedPreferences("config", 0).edit().putBoolean("isSelect", true).putInt("model", model).commit();
        s.newProtocol();
        return s;
    }

    /**
     * Opening must produce exactly one request frame, 57 for the diffuser and 60 for the alarm.
     * Anything else in the buffer fails the check.
     */
    private static <T extends Activity> T open(Speaker s, Class<T> screen, int askCmd) {
        T a = Robolectric.buildActivity(screen).setup().get();
        Speaker.idle();
        expect(s, Speaker.frame(askCmd));
        return a;
    }

    private static void expect(Speaker s, byte[] frame) {
        // Waits up to five seconds, then requires the buffer to hold exactly this frame, and
        // empties it for the next check.
        Speaker.waitUntil(() -> s.heard().length >= frame.length, 5000);
        assertArrayEquals(frame, s.heard());
        s.clear();
    }


    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Speaker.idle();
    }

    /** Taps the middle of the word laid over an image button. */
    private static void tapWord(Activity a, int id) {
        // The word shares a parent box with its button, so the tap lands on the parent's centre,
        // where the word lies over the button.
        View box = (View) a.findViewById(id).getParent();
        touch(box, MotionEvent.ACTION_DOWN, box.getWidth() / 2f, box.getHeight() / 2f);
        touch(box, MotionEvent.ACTION_UP, box.getWidth() / 2f, box.getHeight() / 2f);
        Speaker.idle();
    }


    @Test
    public void aromaScreenShowsTheAnswerAndSendsChanges() throws Exception {
        Speaker s = speaker(2);
        AromaActivity aroma = open(s, AromaActivity.class, 57);
        s.send(Speaker.frame(0x04, 0x39, 0x55, 1, 0, 0x2c, 0x01));
        Speaker.waitUntil(() -> image(aroma, R.id.power_onoff) == R.drawable.power_on, 5000);
        assertEquals(R.drawable.level_30_select, image(aroma, R.id.level_30));
        assertEquals(R.drawable.time_360_select, image(aroma, R.id.time_360));

        click(aroma, R.id.level_100);
        // Level 100 resends the state with the time cut to 180, and hides the 240 and 540 buttons.
        expect(s, Speaker.frame(59, 1, 1, 180, 0));
        assertEquals(View.GONE, aroma.findViewById(R.id.time_240).getVisibility());
        assertEquals(View.GONE, aroma.findViewById(R.id.time_540).getVisibility());
        // a hidden button's word goes with it
        assertEquals(0, ((ViewGroup) aroma.findViewById(R.id.time_540).getParent()).getChildAt(1).getWidth());
        s.answer(16, 0x04, 0x3b, 0x55, 1, 1, 180, 0);
        assertEquals(R.drawable.time_180_select, image(aroma, R.id.time_180));

        click(aroma, R.id.time_180);
        click(aroma, R.id.level_30);
        expect(s, Speaker.frame(59, 1, 0, 180, 0));
        // Level 30 at 180 minutes keeps the time, and the answer brings back the level 30
        // selection.
        s.answer(17, 0x3a, 1, 0, 180, 0);
        assertEquals(R.drawable.level_30_select, image(aroma, R.id.level_30));
        // the word over the button leaves the tap to the button
        tapWord(aroma, R.id.time_540);
        // 0x68 then 0x01 is 360 minutes, low byte first.
        expect(s, Speaker.frame(59, 1, 0, 0x68, 0x01));
        s.answer(16, 0x04, 0x39, 0x55, 1, 0, 0x68, 0x01);
    }

    @Test
    public void unansweredCommandIsResentWithTheNewestStateUntilTheAnswer() throws Exception {
        Speaker s = speaker(3);
        AromaActivity aroma = open(s, AromaActivity.class, 57);
        click(aroma, R.id.power_onoff);
        expect(s, Speaker.frame(59, 1, 0, 60, 0));
        click(aroma, R.id.time_120);
        // A change made while the first frame is unanswered is not sent at once. Nothing arrives
        // within 300 ms, and the later resend already carries 120 minutes instead of 60.
        Thread.sleep(300);
        Speaker.idle();
        assertEquals(0, s.heard().length);
        expect(s, Speaker.frame(59, 1, 0, 120, 0));

        s.answer(16, 0x04, 0x39, 0x55, 1, 0, 120, 0);
        // After the matching answer, three quiet seconds show that the resending has stopped.
        Thread.sleep(3000);
        Speaker.idle();
        assertEquals(0, s.heard().length);
    }

    @Test
    public void aromaAlarmScreenShowsTheAnswerAndSendsEachChange() throws Exception {
        Speaker s = speaker(3);
        AromaAlarmActivity alarm = open(s, AromaAlarmActivity.class, 60);
        // From this answer the screen shows 7:05 am, 300 minutes, the switch on and level 100.
        s.send(Speaker.frame(0x04, 0x3c, 0x55, 3, 7, 5, 0x2c, 0x01));
        TextView start = alarm.findViewById(R.id.turn_on_time_title);
        Speaker.waitUntil(() -> start.getText().toString().equals("7:05 am"), 5000);
        assertEquals("300 " + s.app.getString(R.string.minutes),
                ((TextView) alarm.findViewById(R.id.mist_time_title)).getText().toString());
        CompoundButton onOff = alarm.findViewById(R.id.turn_on_switch);
        assertEquals(true, onOff.isChecked());
        assertEquals(R.drawable.level_100_select, image(alarm, R.id.level_100));

        // the switch by touch: power off, and the high level caps the run time at 180
        touch(onOff, MotionEvent.ACTION_DOWN, 5, 5);
        touch(onOff, MotionEvent.ACTION_UP, 5, 5);
        Speaker.idle();
        // Turning the switch by touch sends the state with 300 minutes cut to 180, because level
        // 100 is still chosen.
        expect(s, Speaker.frame(61, 2, 7, 5, 180, 0));
        s.answer(19, 0x04, 0x3d, 0x55);

        click(alarm, R.id.turn_on_time);
        Activity time = started(alarm);
        ((com.allaria.doss2014.emoi20.WheelView.WheelView) time.findViewById(R.id.hour_set)).setCurrentItem(7);
        click(time, R.id.done);
        expect(s, Speaker.frame(61, 2, 8, 5, 180, 0));
        s.answer(19, 0x04, 0x3d, 0x55);
        click(alarm, R.id.level_30);
        // Level 30 changes only the first value, from 2 to 0, and keeps the 180 minutes.
        expect(s, Speaker.frame(61, 0, 8, 5, 180, 0));
        s.answer(19, 0x04, 0x3d, 0x55);

        click(alarm, R.id.mist_time);
        Activity minutes = started(alarm);
        click(minutes, R.id.time_540);
        click(minutes, R.id.done);
        expect(s, Speaker.frame(61, 0, 8, 5, 0x68, 0x01));
        assertEquals("360 " + s.app.getString(R.string.minutes),
                ((TextView) alarm.findViewById(R.id.mist_time_title)).getText().toString());
        s.answer(19, 0x04, 0x3d, 0x55);

        // Model 2 offers no level 30: both that button and fengexian are GONE.
        s.app.getSharedPreferences("config", 0).edit().putInt("model", 2).commit();
        AromaAlarmActivity model2 = Robolectric.buildActivity(AromaAlarmActivity.class).setup().get();
        assertEquals(View.GONE, model2.findViewById(R.id.level_30).getVisibility());
        assertEquals(View.GONE, model2.findViewById(R.id.fengexian).getVisibility());
    }
}
