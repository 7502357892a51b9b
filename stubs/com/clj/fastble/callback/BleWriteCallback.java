package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Replaces FastBle's BleWriteCallback: told of each packet written, or of the failure that ends a
 * write.
 */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
