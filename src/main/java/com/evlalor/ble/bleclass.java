/*
 * Bridges a Unity game to a BLE device through FastBle: Unity calls the public methods, and
 * results go back through UnitySendMessage to the game object named at creation, each under a
 * fixed callback method name. GetInstance adds a single retained fragment whose onCreate
 * configures BleManager, so it must be created before the other calls are used. Onscan reports
 * named devices, and connect stores the device and turns on notifications. OnSendMsg writes hex
 * text as bytes, and incoming notifications come back as uppercase hex. OnExit and onDestroy send
 * an exit frame, then stop notify, disconnect and destroy the manager, sharing the exiting flag
 * with the write callback.
 */
package com.evlalor.ble;

import android.app.Fragment;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class bleclass extends Fragment {
    private static final int MY_PERMISSIONS_REQUEST_CALL_CAMERA = 2;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private static final String TAG = "ble";
    private static final String UUID_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * The same characteristic is used both for writes and for notifications.
     */
    private static final String UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private BleDevice connectedDevice;
    private String gameObjectName;
    private static bleclass Instance = null;
    private boolean isconnect = false;
    // Set while the exit frame is being written; the end of that write lets OnExit tear down.
    private boolean exiting = false;
    int connectedDeviceflag = -1;
    String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE"};
    List<String> mPermissionList = new ArrayList<>();

    /**
     * The gameObject argument is stored only on the first call, and later calls ignore it.
     * commit() only schedules the transaction, so onCreate and the BleManager setup run later on
     * the main thread, not inside this call.
     */
    public static bleclass GetInstance(String gameObject) {
        if (Instance == null) {
            Instance = new bleclass();
            Instance.gameObjectName = gameObject;
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
        }
        return Instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment across activity recreation, so Instance and its connection
        // fields stay valid.
        setRetainInstance(true);
        BleManager.getInstance().init(getActivity().getApplication());
        // Reconnects once after 5000 ms, splits writes into 20-byte packets, times out a connect
        // after 10 s and any other operation after 5 s.
        BleManager.getInstance().enableLog(true).setReConnectCount(1, 5000L).setSplitWriteNum(20).setConnectOverTime(10000L).setOperateTimeout(5000);
    }

    public void Onscan() {
        // With Bluetooth off, this only shows a tip and asks to enable it; Unity has to call
        // Onscan again afterwards.
        if (!BleManager.getInstance().isBlueEnable()) {
            UnityPlayer.UnitySendMessage(this.gameObjectName, "tipscallback", "请打开蓝牙");
            BleManager.getInstance().enableBluetooth();
            return;
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // "true" marks the scan start and "false" marks its end, so Unity can track
                // whether a scan is running. A scan that fails to start sends "false" at once.
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "overcallback", String.valueOf(success));
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each device becomes a one-entry JSON object that maps its MAC to its name.
                // Devices without a name are dropped below.
                HashMap<String, String> deviceMap = new HashMap<>();
                deviceMap.put(bleDevice.getMac(), bleDevice.getName());
                JSONObject deviceJson = new JSONObject(deviceMap);
                if (bleDevice.getName() != null) {
                    UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "scancallback", deviceJson.toString());
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "overcallback", "false");
            }
        });
    }

    public void connect(String mac) {
        // A failed connect sends nothing to Unity, so Unity can only learn of it through
        // isConnected.
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "tipscallback", "连接成功");
                // The device is stored before BleNotify runs, because BleNotify reads
                // connectedDevice.
                bleclass.this.connectedDevice = bleDevice;
                bleclass.this.isconnect = true;
                bleclass.this.BleNotify();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "tipscallback", "连接中断 ");
                // connectedDevice is kept after a disconnect, so isConnected relies on this flag
                // to tell the two states apart.
                bleclass.this.isconnect = false;
            }
        });
    }

    /**
     * Replies through isconnectcallback rather than returning a value. It sends "ok" only when a
     * device has connected and no disconnect has followed.
     */
    public void isConnected() {
        if (this.connectedDevice == null) {
            UnityPlayer.UnitySendMessage(this.gameObjectName, "isconnectcallback", "no");
        } else if (this.isconnect) {
            UnityPlayer.UnitySendMessage(this.gameObjectName, "isconnectcallback", "ok");
        } else {
            UnityPlayer.UnitySendMessage(this.gameObjectName, "isconnectcallback", "no");
        }
    }

    // Parses space-separated hex values into bytes.
    public static byte[] convert(String msg) {
        // Each token is parsed as base 16 and kept to its low 8 bits. For example, "63 ED" gives
        // {0x63, (byte)0xED = -19}. A non-hex token, including the empty one left by a double
        // space, makes parseInt throw NumberFormatException to the caller.
        String[] data = msg.split(" ");
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data[i], 16);
        }
        return bytes;
    }

    public void OnSendMsg(String msg) {
        // When no device is connected, nothing is written. OnExit relies on this by setting
        // exiting to false in that case.
        if (!BleManager.getInstance().isConnected(this.connectedDevice)) {
            UnityPlayer.UnitySendMessage(this.gameObjectName, "tipscallback", "设备未连接");
            return;
        }
        BleManager.getInstance().write(this.connectedDevice, UUID_SERVICE, UUID_WRITE, convert(msg), true, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // The 22-byte exit frame goes out as 20 + 2 bytes, so this callback runs with
                // current 1 and then 2 of total 2, and teardown starts only after the last packet.
                if (current == total && bleclass.this.exiting) {
                    bleclass.this.OnExit();
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "tipscallback", "发送失败，请开启定位");
                // A failed write also ends the wait, so the teardown still happens.
                if (bleclass.this.exiting) {
                    bleclass.this.OnExit();
                }
            }
        });
    }

    /**
     * Two uppercase digits per byte with no separator, for example {0x0A, (byte)0xFF} gives
     * "0AFF". Masking with 0xFF turns the byte -1 into 255 before it is split into its two
     * nibbles.
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[(j * 2) + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void BleNotify() {
        BleManager.getInstance().notify(this.connectedDevice, UUID_SERVICE, UUID_WRITE, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each changed characteristic value reaches Unity as one hex string.
                UnityPlayer.UnitySendMessage(bleclass.this.gameObjectName, "BlebackMsg", bleclass.byteArrayToHexStr(data));
            }
        });
    }

    public void StopBleNotify() {
        BleManager.getInstance().stopNotify(this.connectedDevice, UUID_SERVICE, UUID_WRITE);
    }

    public void DisBle() {
        BleManager.getInstance().disconnect(this.connectedDevice);
    }

    public void OnExit() {
        // Sent first, while the device may still be connected. OnSendMsg skips it when the device
        // is not connected; else the teardown waits for the write to end, whose callback calls
        // OnExit again.
        if (!this.exiting) {
            // exiting is set to true only when the write below will actually be issued.
            this.exiting = BleManager.getInstance().isConnected(this.connectedDevice);
            OnSendMsg("63 73 08 0F 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ED 00");
            if (this.exiting) {
                return;
            }
        }
        // Reset here so that a later OnExit sends the exit frame again.
        this.exiting = false;
        // Teardown runs only if a device was ever stored. Destroy comes last, after stopping
        // notify and disconnecting.
        if (this.connectedDevice != null) {
            StopBleNotify();
            DisBle();
            BleManager.getInstance().destroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // As in OnExit, a connected device is torn down once the exit frame's write has ended.
        this.exiting = BleManager.getInstance().isConnected(this.connectedDevice);
        OnSendMsg("63 73 08 0F 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ED 00");
        // With no write pending, teardown happens here. Otherwise the write callback calls OnExit,
        // which finds exiting already set and goes straight to teardown.
        if (!this.exiting && this.connectedDevice != null) {
            StopBleNotify();
            DisBle();
            BleManager.getInstance().destroy();
        }
    }
}
