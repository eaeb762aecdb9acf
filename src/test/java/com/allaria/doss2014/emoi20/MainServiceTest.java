/*
 * Tests MainService by playing the speaker's end of a Bluetooth serial link through the Speaker
 * helper. Bytes given to send or sendOld reach the service, and whatever the service writes is
 * collected for heard and heardText. Each test checks the state that lands on MainApplication and
 * the service, and the SEND_BT_STATUS broadcasts this causes. Commands go in through SEND_CMD_TOBT
 * broadcasts. Before the speaker's HELLO they leave as plain text; after it, as binary frames.
 * Replies arrive asynchronously, so the checks poll with waitUntil or sleep rather than asserting
 * at once.
 */
package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The speaker link: the test plays the speaker's end of the serial link. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private static MainApplication app(Speaker s) {
        return (MainApplication) s.app;
    }

    /**
     * Lists every status code broadcast so far, in order. Other actions are skipped, and a status
     * without the extra shows as -1.
     */
    private static List<Integer> statuses(Speaker s) {
        List<Integer> codes = new ArrayList<>();
        for (Intent i : shadowOf(s.app).getBroadcastIntents()) {
            if (MainService.SEND_BT_STATUS.equals(i.getAction())) codes.add(i.getIntExtra("status_change_code", -1));
        }
        return codes;
    }

    /**
     * Scans from the newest broadcast backwards and returns null when no status has been
     * broadcast.
     */
    private static Intent lastStatus(Speaker s) {
        List<Intent> all = shadowOf(s.app).getBroadcastIntents();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (MainService.SEND_BT_STATUS.equals(all.get(i).getAction())) return all.get(i);
        }
        return null;
    }

    /**
     * Text form: the whole command string goes in the sendcmd extra.
     */
    private static void command(Speaker s, String sendcmd) {
        s.app.sendBroadcast(new Intent(MainService.SEND_CMD_TOBT).putExtra("sendcmd", sendcmd));
        Speaker.idle();
    }

    /**
     * Binary form: a command number and its data bytes, which the service frames itself, as
     * commandsGoOutInBothProtocols checks.
     */
    private static void command(Speaker s, int cmd, byte[] data) {
        s.app.sendBroadcast(new Intent(MainService.SEND_CMD_TOBT).putExtra("cmd", cmd).putExtra("cmdData", data));
        Speaker.idle();
    }

    @Test
    public void audioLinkUpConnectsSerialLinkAndAsksMode() throws Exception {
        Speaker s = new Speaker();
        BluetoothSocket socket = s.socket();
        // Holding connect open lets the test see the connecting state, link status 2, before the
        // link is up.
        shadowOf(socket).blockConnect();
        s.audioLinkUp();
        Speaker.waitUntil(() -> s.service.getSppStatus() == 2, 5000);
        assertEquals(13, lastStatus(s).getIntExtra("status_change_code", -1));
        int before = statuses(s).size();

        shadowOf(socket).unblockConnect();
        // Once connect returns, the link status becomes 3, status 13 is broadcast again, and the
        // service asks the speaker for its mode.
        Speaker.waitUntil(() -> s.service.getSppStatus() == 3, 5000);
        assertTrue(statuses(s).subList(before, statuses(s).size()).contains(13));
        s.waitToHear(MainService.GET_BLUETOOTH_MODE_CMD);
    }

    @Test
    public void oldProtocolUpdatesState() throws Exception {
        Speaker s = new Speaker().connect();
        MainApplication app = app(s);
        // Each sendOld waits for its condition, so the next packet is sent only after the previous
        // one took effect.
        s.sendOld("Hello", () -> s.heardText().contains("ak0113"));
        s.sendOld("PY0001", app::isPlay_status);
        s.sendOld("VL000A", () -> app.getCurVolume() == 10);
        s.sendOld("EQ0003", () -> app.getCurEq() == 3);
        assertTrue(statuses(s).containsAll(List.of(4, 5, 1)));

        // one packet split across two reads
        byte[] xd = Speaker.packet("XD0003");
        // Only three bytes arrive first. XD0003 can only take effect once both reads are joined,
        // so this shows partial input is kept.
        s.send(java.util.Arrays.copyOfRange(xd, 0, 3));
        Thread.sleep(300);
        Speaker.idle();
        s.send(java.util.Arrays.copyOfRange(xd, 3, xd.length));
        Speaker.waitUntil(() -> app.getCurPlayMode() == MainApplication.CUR_PLAY_MODE_SHUFFLE, 5000);

        // several packets in one read: list start, a 0x6e title (UTF-16, checksum), list end
        ByteArrayOutputStream several = new ByteArrayOutputStream();
        several.write(Speaker.packet("TC0001"));
        several.write(Speaker.packet(Speaker.title("00012\u96e8")));
        several.write(Speaker.packet("LISTOK"));
        s.send(several.toByteArray());
        Speaker.waitUntil(app::isPlaylist_send_over, 5000);
        assertEquals(List.of("00012\u96e8"), app.getMyMusiclist());
        assertTrue(s.heardText().contains("ak0115"));

        // one read: a packet, then more than 300 bytes of further packets
        ByteArrayOutputStream many = new ByteArrayOutputStream();
        // Sends 41 VL0006 packets, then one VL0007, all in a single read. A final volume of 7
        // shows that parsing went past 300 bytes to the last packet.
        for (int i = 0; i < 42; i++) many.write(Speaker.packet(i < 41 ? "VL0006" : "VL0007"));
        s.send(many.toByteArray());
        Speaker.waitUntil(() -> app.getCurVolume() == 7, 5000);

        // the u-escaped form with NPLAY sets the title
        s.sendOld("u004eu0050u004cu0041u0059u96e8", () -> "\u96e8".equals(app.getCurTitle()));
        assertEquals(2, lastStatus(s).getIntExtra("status_change_code", -1));

        s.clear();
        s.sendOld("MD0002", () -> app.getCurMode() == MainApplication.CUR_MODE_TF);
        assertEquals(6, lastStatus(s).getIntExtra("status_change_code", -1));
        s.waitToHear("ak0108");
        // After the clear, the log holds exactly these replies in this order.
        assertEquals("ak0102ak0111ak0112ak0121ak0108", s.heardText());
    }

    @Test
    public void newProtocolUpdatesState() throws Exception {
        Speaker s = new Speaker().connect();
        MainApplication app = app(s);
        s.sendOld("HELLO", () -> s.heardText().contains("ak0113"));
        // a second later: the date frame, command 0x18 with 8 bytes
        Speaker.waitUntil(() -> s.heard().length > 6, 5000);
        assertArrayEquals(Speaker.bytes(0x01, 0x0b, 0x00, 0x18), java.util.Arrays.copyOfRange(s.heard(), 6, 10));

        s.clear();
        s.send(Speaker.frame(0x05, 0x03));
        Speaker.waitUntil(() -> app.getCurMode() == MainApplication.CUR_MODE_TF, 5000);
        // Switching to TF mode is acknowledged with frame 0x04 0x05 0x55.
        assertArrayEquals(Speaker.frame(0x04, 0x05, 0x55), s.heard());
        s.send(Speaker.frame(0x08, 0x07));
        Speaker.waitUntil(() -> app.getCurVolume() == 7, 5000);
        s.send(Speaker.frame(0x04, 0x31, 0x55, 120));
        Speaker.waitUntil(() -> s.service.getDimmer() == 120, 5000);
        assertEquals(12, lastStatus(s).getIntExtra("status_change_code", -1));
        s.send(Speaker.frame(0x04, 0x36, 0x55, 10, 20, 30));
        Speaker.waitUntil(() -> s.service.getColor() == Color.rgb(10, 20, 30), 5000);
        assertEquals(15, lastStatus(s).getIntExtra("status_change_code", -1));
        s.send(Speaker.frame(0x04, 0x39, 0x55, 1, 0, 0x2c, 0x01));
        // The last two bytes are a little-endian count: 0x2c + 0x01 × 256 = 300. AROMA_POWER_FLAG
        // is also set on the stored time.
        Speaker.waitUntil(() -> s.service.getCurTime() == (300 | MainService.AROMA_POWER_FLAG), 5000);
        assertEquals(16, lastStatus(s).getIntExtra("status_change_code", -1));
        s.send(Speaker.frame(0x04, 0x3c, 0x55, 1, 6, 30, 60, 0));
        Speaker.waitUntil(() -> lastStatus(s).getIntExtra("status_change_code", -1) == 18, 5000);
        // The five bytes after 0x55 are passed on unchanged in the value extra of the status
        // broadcast.
        assertArrayEquals(Speaker.bytes(1, 6, 30, 60, 0), lastStatus(s).getByteArrayExtra("value"));

        // a title in two frames: the first gives the length, the last (0x80) ends it
        s.clear();
        // The first part carries flag 0x00, a total length of 4 and the UTF-16LE 'R'. The service
        // acknowledges it before the last part (0x81, length 2, 'a') completes the title as Ra.
        s.send(Speaker.frame(0x04, 0x06, 0x55, 0x00, 0, 0, 4, 0, 'R', 0));
        Speaker.waitUntil(() -> s.heardText().contains(new String(Speaker.frame(0x04, 0x06, 0x55), StandardCharsets.ISO_8859_1)), 5000);
        s.send(Speaker.frame(0x04, 0x06, 0x55, 0x81, 2, 0, 'a', 0));
        Speaker.waitUntil(() -> "Ra".equals(app.getCurTitle()), 5000);
        assertEquals(2, lastStatus(s).getIntExtra("status_change_code", -1));

        // dropped: a bad start, and a length longer than the frame
        byte[] badStart = Speaker.frame(0x08, 0x09);
        badStart[0] = 0x05;
        s.send(badStart);
        Thread.sleep(200);
        byte[] badLength = Speaker.frame(0x08, 0x09);
        badLength[1] = 0x30;
        s.send(badLength);
        Thread.sleep(200);
        s.send(Speaker.frame(0x0a, 0x01));
        Speaker.waitUntil(app::isPlay_status, 5000);
        assertEquals(7, app.getCurVolume());
    }

    @Test
    public void commandsGoOutInBothProtocols() throws Exception {
        Speaker s = new Speaker().connect();
        command(s, "ak0005");
        command(s, "VL000A");
        s.app.sendBroadcast(new Intent(MainService.SEND_CMD_TOBT)
                .putExtra("cmdIndex", MainService.BT_cmd_index.BT_NEXT));
        Speaker.idle();
        command(s, 50, Speaker.bytes(0x80));
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        old.write("ak0005VL000Aak0006".getBytes(StandardCharsets.ISO_8859_1));
        // Frame for command 50 with data 0x80: start 0x01, length 0x04, 0x00, the command, the
        // data, checksum 0xb6 = 0x04 + 0x32 + 0x80, then 0x00 0x02. Before the HELLO, the text
        // commands go out as given, and BT_NEXT goes out as ak0006.
        old.write(Speaker.bytes(0x01, 0x04, 0x00, 0x32, 0x80, 0xb6, 0x00, 0x02));
        Speaker.waitUntil(() -> s.heard().length >= old.size(), 5000);
        assertArrayEquals(old.toByteArray(), s.heard());

        s.sendOld("HELLO", () -> s.heardText().contains("ak0113"));
        // Waits for the date frame that follows HELLO, then clears the log so that only the framed
        // commands remain.
        Speaker.waitUntil(() -> s.heard().length > old.size() + 6, 5000);
        s.clear();
        command(s, "ak0005");
        command(s, "SD000C");
        command(s, "VL000A");
        command(s, "XD0003");
        command(s, "EQ0002");
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        // Every frame keeps that layout. VL000A becomes command 0x08 with data 0x0a and checksum
        // 0x04 + 0x08 + 0x0a = 0x16. SD000C carries two data bytes, so its length is 5 and its
        // checksum 0x05 + 0x11 + 0x0c = 0x22.
        framed.write(Speaker.bytes(0x01, 0x04, 0x00, 0x12, 0x03, 0x05, 0x18, 0x00, 0x02));
        framed.write(Speaker.bytes(0x01, 0x05, 0x00, 0x11, 0x0c, 0x00, 0x22, 0x00, 0x02));
        framed.write(Speaker.bytes(0x01, 0x04, 0x00, 0x08, 0x0a, 0x16, 0x00, 0x02));
        framed.write(Speaker.bytes(0x01, 0x04, 0x00, 0x0e, 0x07, 0x19, 0x00, 0x02));
        framed.write(Speaker.bytes(0x01, 0x04, 0x00, 0x0c, 0x06, 0x16, 0x00, 0x02));
        Speaker.waitUntil(() -> s.heard().length >= framed.size(), 5000);
        assertArrayEquals(framed.toByteArray(), s.heard());

        // model 3 asks the speaker its model: command 0x40, its length byte 03 escaped
        s.clear();
        command(s, 64, Speaker.bytes(3));
        Speaker.waitUntil(() -> s.heard().length >= 8, 5000);
        // The checksum 0x43 is the unescaped length 3 plus command 0x40.
        assertArrayEquals(Speaker.bytes(0x01, 0x03, 0x06, 0x00, 0x40, 0x43, 0x00, 0x02), s.heard());
    }

    @Test
    public void lostLinkListensAgainAndSendsNothing() throws Exception {
        Speaker s = new Speaker().connect();
        // After the speaker hangs up, the service shows the disconnect toast, broadcasts status 13
        // and drops to link status 0. A command sent then writes nothing.
        s.hangUp();
        Speaker.waitUntil(() -> s.service.getSppStatus() == 0, 5000);
        assertEquals(s.app.getString(R.string.bluetooth_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(13, lastStatus(s).getIntExtra("status_change_code", -1));
        command(s, "ak0005");
        Thread.sleep(100);
        assertEquals(0, s.heard().length);
        assertFalse(s.service.getSppStatus() == 3);
    }
}
