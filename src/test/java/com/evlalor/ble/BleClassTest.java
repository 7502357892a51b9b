/*
 * Drives the plug-in through its public calls the way the game does, with Robot standing in for
 * the device and Robolectric's main looper running each posted step only when a test idles it.
 * Each test clears the plug-in and BleManager singletons, builds a fresh activity and reads what
 * the plug-in sent to the game from the log lines under UnityPlayer's tag. Connection tests keep
 * the order: enable the adapter, connect, idle, accept, idle. The robot can only accept on a gatt
 * that the posted connect has already opened.
 */
package com.evlalor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each job of the plug-in, driven as the game drives it, with the robot played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BleClassTest {
    /**
     * Game object name handed to GetInstance; messages() cuts it off each log line, so it must
     * match the name the plug-in was started with.
     */
    private static final String GAME = "BleRobot";
    /**
     * 22 bytes, which the exit test expects to arrive as one 20-byte packet followed by one 2-byte
     * packet.
     */
    private static final String EXIT = "63 73 08 0F 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ED 00";

    private ActivityController<Activity> activity;
    private bleclass plugin;
    private Robot robot;

    @Before
    public void startPlugin() throws Exception {
        // Both singletons are static and can outlive a test, so they are cleared first. Otherwise
        // GetInstance would hand back the previous test's plug-in, tied to the old activity, and
        // BleManager would keep its old links and scan.
        for (Field field : new Field[] {bleclass.class.getDeclaredField("Instance"), BleManager.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        this.activity = Robolectric.buildActivity(Activity.class).setup();
        // Set before GetInstance; the first test shows the plug-in's fragment ends up in this
        // activity's fragment manager.
        UnityPlayer.currentActivity = this.activity.get();
        this.plugin = bleclass.GetInstance(GAME);
        // Runs whatever the plug-in posted while starting, so each test begins with a quiet looper
        // and no game messages.
        idle();
        this.robot = new Robot(this.activity.get());
    }

    private static void idle() {
        // Runs every task due now on the main looper; delayed ones, such as the 10 s scan end or
        // the connect time-out, stay queued until a test uses idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Drops the game object name and the one character after it, leaving the callback name
            // and its message, e.g. "overcallback: true".
            messages.add(item.msg.substring(GAME.length() + 1));
        }
        return messages;
    }

    private static String last() {
        // Throws when nothing was logged, so tests call it only after a step known to send a
        // message.
        List<String> messages = messages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Leaves the link connected and subscribed. The first idle runs the posted connect so a gatt
     * exists, and accept() then offers the service and reports the link on that gatt. The second
     * idle runs discovery, the success tip and the notification subscription.
     */
    private void connect() {
        this.robot.adapter.enable();
        this.plugin.connect(Robot.MAC);
        idle();
        this.robot.accept();
        idle();
    }

    @Test
    public void startAttachesOneFragmentToTheActivity() {
        // The plug-in is itself the fragment, added under tag "ble".
        assertSame(this.plugin, this.activity.get().getFragmentManager().findFragmentByTag("ble"));
        // A second GetInstance returns the same object whatever name it is given.
        assertSame(this.plugin, bleclass.GetInstance("Other"));
        idle();
        this.plugin.isConnected();
        // Only the status reply is logged, so starting and the second GetInstance sent the game
        // nothing.
        assertEquals(Arrays.asList("isconnectcallback: no"), messages());
    }

    @Test
    public void scanSendsNamedDevicesBetweenStartAndEnd() {
        // Results are queued before the scan starts; the scanner shadow reports them once Onscan
        // starts scanning.
        this.robot.advertise();
        this.plugin.Onscan();
        idle();
        // The start is reported before any result, and the device without a name gets no entry in
        // the JSON object.
        assertEquals(Arrays.asList("overcallback: true", "scancallback: {\"" + Robot.MAC + "\":\"Robot\"}"), messages());
        // 10 s reaches the scan end, which reports the scan as finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("overcallback: false", last());
    }

    @Test
    public void scanWithBluetoothOffAsksToTurnItOn() {
        this.plugin.Onscan();
        idle();
        // With Bluetooth off, no scan start is reported at all; the plug-in only shows the tip and
        // turns the adapter on.
        assertEquals(Arrays.asList("tipscallback: 请打开蓝牙"), messages());
        assertTrue(this.robot.adapter.isEnabled());
    }

    @Test
    public void connectSubscribesAndReportsTheDrop() {
        connect();
        assertEquals(Arrays.asList("tipscallback: 连接成功"), messages());
        // The subscription made on connect leaves the enable value as the last write, the one to
        // the descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, this.robot.lastWritten());
        // The disconnection arrives while the link is marked connected, so it is reported as a
        // drop rather than a failed attempt. The plug-in answers with the interrupted tip, whose
        // trailing space is part of the text.
        shadowOf(this.robot.gatt()).notifyDisconnection(Robot.MAC);
        idle();
        assertEquals("tipscallback: 连接中断 ", last());
    }

    @Test
    public void connectTriesOnceMoreAfterTheTimeOut() {
        this.robot.adapter.enable();
        this.plugin.connect(Robot.MAC);
        // There is no accept(), so the first attempt times out. 15 s covers that time-out plus the
        // retry delay, and the second attempt opens a new gatt without the game being told of any
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, shadowOf(this.robot.device).getBluetoothGatts().size());
        // accept() acts on the newest gatt; callbacks from the first, closed gatt are ignored as
        // stale.
        this.robot.accept();
        idle();
        assertEquals(Arrays.asList("tipscallback: 连接成功"), messages());
    }

    @Test
    public void statusIsOkOnlyWhileConnected() {
        this.plugin.isConnected();
        connect();
        this.plugin.isConnected();
        shadowOf(this.robot.gatt()).notifyDisconnection(Robot.MAC);
        idle();
        this.plugin.isConnected();
        assertEquals(Arrays.asList("isconnectcallback: no", "tipscallback: 连接成功", "isconnectcallback: ok",
                "tipscallback: 连接中断 ", "isconnectcallback: no"), messages());
    }

    @Test
    public void sendWritesTheBytesToTheRobot() {
        connect();
        this.plugin.OnSendMsg("63 73 01 FF");
        idle();
        // The hex token FF arrives as the signed byte -1.
        assertArrayEquals(new byte[] {0x63, 0x73, 0x01, -1}, this.robot.lastWritten());
    }

    @Test
    public void sendFailuresAreTold() {
        // Sent before connecting, the write fails at once for lack of a link, which the plug-in
        // turns into the not-connected tip.
        this.plugin.OnSendMsg("63 73 01");
        idle();
        assertEquals(Arrays.asList("tipscallback: 设备未连接"), messages());
        connect();
        // Makes the shadow's next characteristic write fail, so the write's failure path runs and
        // the plug-in shows its send-failed tip.
        shadowOf(this.robot.gatt()).setWriteCharacteristicResult(1);
        this.plugin.OnSendMsg("63 73 01");
        idle();
        assertEquals("tipscallback: 发送失败，请开启定位", last());
    }

    @Test
    public void receiveForwardsNotificationsAsHex() {
        connect();
        this.robot.notify((byte) 0x0F, (byte) 0xED);
        idle();
        // Notified bytes reach the game as upper-case hex with no separators: 0x0F, 0xED gives
        // 0FED.
        assertEquals("BlebackMsg: 0FED", last());
    }

    @Test
    public void stopEndsNotificationsAndDisconnectEndsTheLink() {
        connect();
        this.plugin.StopBleNotify();
        idle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, this.robot.lastWritten());
        // The notify callback was removed by StopBleNotify, so this notification sends the game
        // nothing; the list below holds no BlebackMsg.
        this.robot.notify((byte) 1);
        idle();
        // DisBle disconnects the gatt. The shadow answers with a state change, which reaches the
        // game as the same interrupted tip as a drop.
        this.plugin.DisBle();
        idle();
        this.plugin.isConnected();
        assertEquals(Arrays.asList("tipscallback: 连接成功", "tipscallback: 连接中断 ", "isconnectcallback: no"), messages());
    }

    @Test
    public void exitSendsTheFrameInTwoPacketsThenUnsubscribesAndCloses() {
        connect();
        this.plugin.OnExit();
        List<byte[]> writes = new ArrayList<>();
        // Runs the exit one task at a time so each write can be seen before the next one replaces
        // it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            byte[] written = this.robot.lastWritten();
            // getLatestWrittenBytes keeps returning the same array until a new write, so a change
            // of identity marks a new write. Comparing contents instead would merge two writes
            // with equal bytes.
            if (writes.isEmpty() || writes.get(writes.size() - 1) != written) {
                writes.add(written);
            }
        }
        byte[] frame = bleclass.convert(EXIT);
        // Exactly three writes: the frame's two packets, then the descriptor disable, after which
        // the gatt is closed.
        assertEquals(3, writes.size());
        assertArrayEquals(Arrays.copyOfRange(frame, 0, 20), writes.get(0));
        assertArrayEquals(Arrays.copyOfRange(frame, 20, 22), writes.get(1));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, writes.get(2));
        assertTrue(shadowOf(this.robot.gatt()).isClosed());
    }

    @Test
    public void destroyingTheActivitySendsTheExitFrame() {
        connect();
        // Only the end of the exit is checked here: the last write must be the descriptor disable
        // and the gatt must be closed.
        this.activity.pause().stop().destroy();
        idle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, this.robot.lastWritten());
        assertTrue(shadowOf(this.robot.gatt()).isClosed());
    }

    @Test
    public void convertKeepsTheLowByteAndRejectsEmptyTokens() {
        // ED is -19 as a signed byte; 1FF parses as 511 and keeps only its low byte 0xFF, which is
        // -1.
        assertArrayEquals(new byte[] {-19, -1}, bleclass.convert("ED 1FF"));
        // An empty string and a doubled space each leave an empty token, which the hex parse
        // rejects with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> bleclass.convert(""));
        assertThrows(NumberFormatException.class, () -> bleclass.convert("63  73"));
    }

    @Test
    public void hexOfNullIsNull() {
        assertNull(bleclass.byteArrayToHexStr(null));
    }
}
