/*
 * Exercises the light screens against a Speaker helper that connects, switches to the framed
 * protocol and records every byte the app sends. Each light test first stores a model in "config"
 * and opens lightActivity. It then waits for the opening frame 49 and clears the log. After that
 * it drives the custom views with synthetic touches. It checks both the frames heard and how the
 * views follow answers fed back through answer. The last test covers the slide screen, which needs
 * no connection.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.allaria.doss2014.emoi20.myutils.ColorPicker;
import com.allaria.doss2014.emoi20.myutils.MyLightView;
import com.allaria.doss2014.emoi20.pageView.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The light: the test plays the speaker in the new protocol. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {


    /**
     * ISO-8859-1 maps each byte to one char of the same value, so a frame becomes a string without
     * loss and can be matched by waitToHear.
     */
    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * The model is stored after connect and before newProtocol, so the activity opened later reads
     * it.
     */
    private static Speaker speaker(int model) throws Exception {
        Speaker s = new Speaker().connect();
        s.app.getSharedPreferences("config", 0).edit().putInt("model", model).commit();
        s.newProtocol();
        return s;
    }

    /**
     * Clears the log after the opening frame so that each test asserts only on frames its own
     * actions cause.
     */
    private static lightActivity openLight(Speaker s) {
        lightActivity light = Robolectric.buildActivity(lightActivity.class).setup().get();
        Speaker.idle();
        s.waitToHear(text(Speaker.frame(49)));
        s.clear();
        return light;
    }

    @Test
    public void dimmerRingSendsLevelAndFollowsTheAnswer() throws Exception {
        Speaker s = speaker(0);
        lightActivity light = openLight(s);
        assertEquals(View.GONE, light.findViewById(R.id.color_layout).getVisibility());
        MyLightView ring = light.findViewById(R.id.my_view);
        // Touch points sit on a circle round the ring's centre, with a radius of 0.22 of the
        // width. Going left, top, right is two clockwise quarter turns in screen coordinates.
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f, r = ring.getWidth() * 0.22f;

        // left, top, right: a quarter turn each way round is 52.5 of 210
        touch(ring, MotionEvent.ACTION_DOWN, cx - r, cy);
        touch(ring, MotionEvent.ACTION_MOVE, cx, cy - r);
        touch(ring, MotionEvent.ACTION_MOVE, cx + r, cy);
        touch(ring, MotionEvent.ACTION_UP, cx + r, cy);
        Speaker.idle();
        // Two quarter turns bring the ring to 106. So far the speaker has heard only the level
        // after the first quarter, 52.5 rounded to 53.
        assertEquals(106, ring.getProgress());
        assertArrayEquals(Speaker.frame(50, 53), s.heard());
        // no answer yet: the newest level goes out again after 2.5 s
        s.waitToHear(text(Speaker.frame(50, 106)));

        s.clear();
        // An answer echoing 106 and then a 0x31 answer carrying 150 move the ring to 150. Since
        // nothing more is sent in the next 3 s, a matching answer ends the resends.
        s.answer(12, 0x04, 0x32, 0x55, 106);
        s.answer(12, 0x31, 150);
        assertEquals(150, ring.getProgress());
        Thread.sleep(3000);
        Speaker.idle();
        assertEquals(0, s.heard().length);

        // an answer with another level lets the resends go on
        touch(ring, MotionEvent.ACTION_DOWN, cx, cy - r);
        touch(ring, MotionEvent.ACTION_MOVE, cx + r, cy);
        touch(ring, MotionEvent.ACTION_UP, cx + r, cy);
        Speaker.idle();
        // Starting from 150, one quarter turn adds 53, which gives the 203 heard here.
        s.waitToHear(text(Speaker.frame(50, 203)));
        // Answering 90 while 203 is pending moves the ring to 90, and the next resend carries 90.
        s.answer(12, 0x04, 0x32, 0x55, 90);
        assertEquals(90, ring.getProgress());
        s.clear();
        s.waitToHear(text(Speaker.frame(50, 90)));

        // Echoing 90 settles the pending level before the cancel check starts.
        s.answer(12, 0x04, 0x32, 0x55, 90);

        // a cancelled drag ends the tracking: the ring follows the speaker again
        touch(ring, MotionEvent.ACTION_DOWN, cx - r, cy);
        touch(ring, MotionEvent.ACTION_CANCEL, cx - r, cy);
        s.answer(12, 0x31, 70);
        assertEquals(70, ring.getProgress());

        s.clear();
        // A tap at the centre, with no turn, sends frame 48 instead of a level.
        touch(ring, MotionEvent.ACTION_DOWN, cx, cy);
        touch(ring, MotionEvent.ACTION_UP, cx, cy);
        s.waitToHear(text(Speaker.frame(48)));
    }

    @Test
    public void colourWheelSendsColourAndItsDimmer() throws Exception {
        Speaker s = speaker(1);
        lightActivity light = openLight(s);
        assertEquals(View.VISIBLE, light.findViewById(R.id.color_layout).getVisibility());
        light.findViewById(R.id.colorButton).performClick();
        Speaker.idle();
        ColorPicker wheel = light.findViewById(R.id.colorPicker);
        int w = wheel.getWidth(), h = wheel.getHeight();
        // Mirrors the picker's layout: the bottom sixth is the dimmer bar, and the wheel radius is
        // two fifths of the smaller of the width and the space above the bar. For a 480 by 600
        // view, barTop is 500 and the radius is 192. The touch then lands at (432, 250), straight
        // right of the wheel centre, where the test expects pure red.
        int barTop = h - h / 6, radius = Math.min(w, barTop) * 2 / 5;
        touch(wheel, MotionEvent.ACTION_DOWN, w / 2f + radius, barTop / 2f);
        touch(wheel, MotionEvent.ACTION_UP, w / 2f + radius, barTop / 2f);
        s.waitToHear(text(Speaker.frame(53, 0xff, 0, 0)));

        // The middle of the bar, halfway down the bottom sixth, gives 105, which is half of 210.
        touch(wheel, MotionEvent.ACTION_DOWN, w / 2f, h - h / 12f);
        touch(wheel, MotionEvent.ACTION_UP, w / 2f, h - h / 12f);
        s.waitToHear(text(Speaker.frame(50, 105)));
        assertEquals(105, wheel.getProgress());

        light.findViewById(R.id.color_back_button).performClick();
        // After going back, the ring on the main page shows the level that was set on the wheel
        // page.
        assertEquals(105, ((MyLightView) light.findViewById(R.id.my_view)).getProgress());
        // These answers confirm the colour and dimmer level that were just sent.
        s.answer(15, 0x04, 0x36, 0x55, 0xff, 0, 0);
        s.answer(12, 0x04, 0x32, 0x55, 105);
    }

    @Test
    public void bubblesAndDefaultSendTheirCommands() throws Exception {
        Speaker s = speaker(2);
        lightActivity light = openLight(s);
        light.findViewById(R.id.color_hdButton).performClick();
        Speaker.idle();
        View bubbles = light.findViewById(R.id.my_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Taps a 10-pixel grid row by row and stops after the first row that makes the app send
        // anything. This way the test needs no knowledge of where the bubbles are drawn.
        for (int y = 0; y < bubbles.getHeight() && s.heard().length == 0; y += 10) {
            for (int x = 0; x < bubbles.getWidth(); x += 10) {
                touch(bubbles, MotionEvent.ACTION_DOWN, x, y);
            }
            Speaker.idle();
        }
        // Removes the escape bytes so that the colour bytes at offsets 4 to 6 can be read and
        // echoed back as the answer.
        byte[] sent = Speaker.unescape(s.heard());
        assertArrayEquals(Speaker.bytes(0x01, 0x06, 0x00, 53), java.util.Arrays.copyOf(sent, 4));
        s.answer(15, 0x04, 0x36, 0x55, sent[4] & 0xff, sent[5] & 0xff, sent[6] & 0xff);

        light.findViewById(R.id.color_back_button).performClick();
        s.clear();
        light.findViewById(R.id.defaultButton).performClick();
        s.waitToHear(text(Speaker.frame(55)));
    }

    @Test
    public void cameraScreensPreviewAndTheirColourReachesTheLight() throws Exception {
        Speaker s = speaker(1);
        openLight(s);
        // Registers a back camera in the shadow so the camera screens have one to open.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        for (Class<? extends Activity> screen : java.util.List.of(CameraActivity.class, InteractionActivity.class)) {
            Activity camera = Robolectric.buildActivity(screen).setup().get();
            SurfaceView surface = camera.findViewById(R.id.surfaceView1);
            // Calls surfaceCreated on every callback the screen registered. The next assert shows
            // the back camera has been opened by then.
            for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(surface.getHolder());
            }
            assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
            camera.findViewById(R.id.buttontake).performClick();
            Speaker.idle();
            assertTrue(!camera.isFinishing());
        }

        // A SEND_LIGHT_STATUS broadcast with code 1 and a colour makes the app send frame 53 with
        // the red, green and blue bytes 0, 128, 255.
        s.app.sendBroadcast(new Intent(MainService.SEND_LIGHT_STATUS)
                .putExtra("status_change_code", 1).putExtra("color", Color.rgb(0, 128, 255)));
        s.waitToHear(text(Speaker.frame(53, 0, 128, 255)));
        s.answer(15, 0x04, 0x36, 0x55, 0, 128, 255);
    }

    @Test
    public void lightPagesSwipe() throws Exception {
        new Speaker();
        LightSlideActivity slide = Robolectric.buildActivity(LightSlideActivity.class).setup().get();
        ViewFlow flow = slide.findViewById(R.id.viewflow);
        // There are two pages, and only the current one is visible.
        assertEquals(2, flow.getChildCount());
        assertEquals(View.VISIBLE, flow.getChildAt(0).getVisibility());
        assertEquals(View.GONE, flow.getChildAt(1).getVisibility());
        // Each swipe runs along a row 5 pixels above the bottom, from near one edge to near the
        // other.
        float y = flow.getHeight() - 5, w = flow.getWidth();
        touch(flow, MotionEvent.ACTION_DOWN, w - 10, y);
        touch(flow, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(flow, MotionEvent.ACTION_UP, 10, y);
        assertEquals(View.VISIBLE, flow.getChildAt(1).getVisibility());
        assertEquals(View.GONE, flow.getChildAt(0).getVisibility());

        // A configuration change keeps the second page current.
        slide.onConfigurationChanged(new Configuration(slide.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, flow.getChildAt(1).getVisibility());
        touch(flow, MotionEvent.ACTION_DOWN, 10, y);
        touch(flow, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(flow, MotionEvent.ACTION_UP, w - 10, y);
        assertEquals(View.VISIBLE, flow.getChildAt(0).getVisibility());
        // After swiping back, the first page has child views.
        assertTrue(((ViewGroup) flow.getChildAt(0)).getChildCount() > 0);
    }
}
