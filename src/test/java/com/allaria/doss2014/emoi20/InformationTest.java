/*
 * Checks the instructions, information and about screens under Robolectric, steering them through
 * the "config" shared preferences they read. The model number and the stored version are written
 * before each activity is built, because each screen reads them while it is set up. A write made
 * after a screen is built would not show on that screen.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Instructions, information and about screens. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    /**
     * Uses commit rather than apply so the value is stored before the next buildActivity call
     * reads it. Mode 0 is private mode.
     */
    private static void model(int model) {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putInt("model", model).commit();
    }


    @Test
    public void instructionsFollowTheModel() {
        // Model 0 hides the second title and ends the title with H0016, and its back button
        // finishes the screen.
        model(0);
        InstructionsActivity first = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        assertEquals(View.GONE, first.findViewById(R.id.title1).getVisibility());
        assertTrue(text(first, R.id.title).endsWith("H0016"));
        first.findViewById(R.id.back_button).performClick();
        assertTrue(first.isFinishing());

        // Model 3 gives a different title ending and shows the second title, so this layout
        // depends on the stored model.
        model(3);
        InstructionsActivity fourth = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        assertTrue(text(fourth, R.id.title).endsWith("H0027"));
        assertEquals(View.VISIBLE, fourth.findViewById(R.id.title1).getVisibility());
    }

    /**
     * The zh qualifier selects the Chinese resources, which is why the store link expected below
     * is STORE_ZH.
     */
    @Test
    @Config(qualifiers = "zh")
    public void informationShowsStoredVersionAndOpensAboutAndStore() {
        // With no version stored, the screen shows 1.0.
        EMoiInformationActivity plain = Robolectric.buildActivity(EMoiInformationActivity.class).setup().get();
        assertEquals("1.0", text(plain, R.id.version));

        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("version", "V2.3").commit();
        EMoiInformationActivity info = Robolectric.buildActivity(EMoiInformationActivity.class).setup().get();
        assertEquals("V2.3", text(info, R.id.version));

        // getNextStartedActivity removes the intent it returns, so the later call for the store
        // sees only starts made after it.
        info.findViewById(R.id.about_em).performClick();
        Intent about = shadowOf(info).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        aboutScreen.findViewById(R.id.back_button).performClick();
        assertTrue(aboutScreen.isFinishing());

        info.findViewById(R.id.on_line_store).performClick();
        Intent store = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(OnlineStoreClickListener.STORE_ZH, store.getDataString());
        info.findViewById(R.id.back_button).performClick();
        assertTrue(info.isFinishing());
    }
}
