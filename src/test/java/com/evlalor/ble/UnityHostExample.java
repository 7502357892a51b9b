package com.evlalor.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity engine's part: starts the plug-in in an activity and calls it as the game does,
 * while Robolectric's Bluetooth shadows play the robot.
 * Prints the log: what the game object receives (tag Unity) and each Bluetooth step (tag FastBle).
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bleclass plugin = bleclass.GetInstance("BleRobot");
        idle();
        Robot robot = new Robot(UnityPlayer.currentActivity);

        plugin.isConnected();
        plugin.OnSendMsg("63 73 01");
        plugin.Onscan();
        robot.advertise();
        plugin.Onscan();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        plugin.connect(Robot.MAC);
        idle();
        robot.accept();
        idle();
        plugin.isConnected();
        plugin.OnSendMsg("63 73 01 02");
        idle();
        robot.notify((byte) 0x0F, (byte) 0xED);
        idle();
        plugin.OnExit();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
