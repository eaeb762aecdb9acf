/*
 * Checks the device list on Robolectric's Bluetooth adapter. On opening, a bonded device is listed
 * with its name and address on two lines, and discovery starts. A found device is added once even
 * when announced twice. The scan button stops and restarts discovery, tapping a row stops
 * discovery and bonds that device, and back finishes the screen.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** The Bluetooth device list on Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    @Test
    public void listsPairedAndFoundDevicesScansAndPairs() {
        Speaker s = new Speaker();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(s.device).setName("E-moi");
        shadowOf(s.device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set is filled before the screen is built, since the list must hold that
        // device right after setup.
        shadowOf(adapter).setBondedDevices(Set.of(s.device));

        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Speaker.idle();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("E-moi\n00:11:22:33:44:55", ((TextView) row).getText().toString());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The same device is broadcast twice, yet the list grows by one row only.
        for (int i = 0; i < 2; i++) {
            s.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            Speaker.idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.scan_button).performClick();
        assertFalse(adapter.isDiscovering());
        screen.findViewById(R.id.scan_button).performClick();
        assertTrue(adapter.isDiscovering());

        // Lets the bond request for the found device succeed, so tapping its row ends bonded.
        shadowOf(found).setCreatedBond(true);
        list.performItemClick(null, 1, 1);
        assertFalse(adapter.isDiscovering());
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());

        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
