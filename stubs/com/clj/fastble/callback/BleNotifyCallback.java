package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Replaces FastBle's BleNotifyCallback: told whether notification was switched on, then of each
 * new value of the characteristic.
 */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
