package com.evlalor.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/** Plays the robot, and the phone's radio, through Robolectric's Bluetooth shadows. */
final class Robot {
    static final String MAC = "00:11:22:33:44:55";
    static final String NAMELESS_MAC = "66:77:88:99:AA:BB";

    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    Robot(Context context) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = this.adapter.getRemoteDevice(MAC);
        shadowOf(this.device).setName("Robot");
        this.characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** The robot, and a device that gives no name, advertise; the scanner reports them on start. */
    void advertise() {
        this.adapter.enable();
        for (String mac : new String[] {MAC, NAMELESS_MAC}) {
            shadowOf(this.adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(this.adapter.getRemoteDevice(mac), null, -50, 0L));
        }
    }

    /** The gatt that the phone opened last to the robot. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(this.device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Offers service 0000ffe0 with its characteristic, allows notification and accepts the link. */
    void accept() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(this.characteristic);
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).allowCharacteristicNotification(this.characteristic);
        shadowOf(gatt()).notifyConnection(MAC);
    }

    /** Sends a notification with the given bytes. */
    void notify(byte... value) {
        this.characteristic.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), this.characteristic);
    }

    byte[] lastWritten() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }
}
