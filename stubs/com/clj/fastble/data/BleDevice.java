package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Replaces FastBle's BleDevice: a remote Bluetooth device found by a scan or named by its MAC.
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public String getMac() {
        return this.device.getAddress();
    }

    public String getName() {
        return this.device.getName();
    }
}
