/*
 * Drives MainActivity's start-up and model choice under Robolectric, with Bluetooth permissions
 * granted before each test. Start-up depends on the adapter. When it is enabled, MainService is
 * started. When it is disabled, the user is asked to enable it and no service starts. When there
 * is no adapter at all, the model picker still shows. The choice is kept in "config" as isSelect
 * and model, and these decide whether the picker or the chosen model's home is shown.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    /**
     * Runs before each test, so every test starts with Bluetooth and Bluetooth admin granted on
     * the application.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    private SharedPreferences config() {
        return app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void modelPickOpensItsHomeAndBackReturnsToPicker() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.model_2));

        // Picking model 2 stores the choice and broadcasts command 64 with the model number as its
        // single data byte. It also swaps the picker for that model's home, which has the aroma
        // button but no TF button.
        activity.findViewById(R.id.model_2).performClick();
        assertTrue(config().getBoolean("isSelect", false));
        assertEquals(2, config().getInt("model", -1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so any earlier broadcasts from start-up do not
        // matter.
        Intent cmd = sent.get(sent.size() - 1);
        assertEquals(MainService.SEND_CMD_TOBT, cmd.getAction());
        assertEquals(64, cmd.getIntExtra("cmd", -1));
        assertArrayEquals(new byte[] {2}, cmd.getByteArrayExtra("cmdData"));
        assertNotNull(activity.findViewById(R.id.aroma_button));
        assertNull(activity.findViewById(R.id.tf_button));
        assertNull(activity.findViewById(R.id.model_2));

        // Back clears isSelect and shows the picker again.
        activity.findViewById(R.id.color_back_button).performClick();
        assertNotNull(activity.findViewById(R.id.model_0));
        // The default of true makes this check fail if the key were missing, so it proves that
        // false was stored.
        assertTrue(!config().getBoolean("isSelect", true));
    }

    @Test
    public void storedModelOpensHomeDirectly() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With isSelect already set, start-up skips the picker and shows model 1's home, which has
        // the TF button.
        config().edit().putBoolean("isSelect", true).putInt("model", 1).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.tf_button));
        assertNull(activity.findViewById(R.id.model_0));
    }

    @Test
    public void bluetoothOffAsksToEnableAndStartsNoService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noBluetoothLoadsHomeWithoutService() {
        ((MainApplication) app).setmAdapter(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.model_0));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
