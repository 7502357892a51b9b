package com.clj.fastble.exception;

/**
 * Replaces FastBle's BleException: says what failed (not connected, characteristic missing, gatt
 * status, time-out).
 */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
