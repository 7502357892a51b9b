/*
 * Every request here is posted to the main looper and returns at once, so nothing happens until
 * that looper runs. FastBle's connect instead starts connecting within the call.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replaces the FastBle library, which no registry here serves, with the members the plug-in calls.
 * The work is done through android.bluetooth. Every request and every callback runs on the main
 * looper; each link runs its GATT operations one at a time, in the order they were asked for.
 * Disconnect and destroy act at once, as BluetoothGatt's do: they wait for no write in progress.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    /**
     * The scan length is fixed here, while FastBle takes it from the rule set with initScanRule,
     * 10 s unless changed.
     */
    private static final long SCAN_TIME = 10000L;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private ScanCallback scanning;
    private Runnable scanEnd;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000L;
    private long operateTimeout = 5000L;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        this.context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        this.log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        this.reConnectCount = count;
        this.reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        this.splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        this.connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        this.operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (this.adapter != null) {
            this.adapter.enable();
        }
    }

    public void scan(final BleScanCallback callback) {
        this.handler.post(() -> startScan(callback));
    }

    private void startScan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? this.adapter.getBluetoothLeScanner() : null;
        if (scanner == null || this.scanning != null) {
            log("scan not started");
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                BleManager.this.handler.post(() -> {
                    if (BleManager.this.scanning != this) {
                        return;
                    }
                    for (BleDevice device : found) {
                        if (device.getMac().equals(result.getDevice().getAddress())) {
                            return;
                        }
                    }
                    BleDevice device = new BleDevice(result.getDevice());
                    found.add(device);
                    log("scan found " + device.getMac());
                    callback.onScanning(device);
                });
            }
        };
        this.scanning = scanCallback;
        this.scanEnd = () -> {
            stopScan();
            log("scan finished, " + found.size() + " found");
            callback.onScanFinished(found);
        };
        log("scan started");
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        this.handler.postDelayed(this.scanEnd, SCAN_TIME);
    }

    private void stopScan() {
        if (this.scanning != null) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.scanning);
            }
            this.handler.removeCallbacks(this.scanEnd);
            this.scanning = null;
        }
    }

    /**
     * Returns nothing here, while FastBle's connect returns the BluetoothGatt it opened.
     */
    public void connect(final String mac, final BleGattCallback callback) {
        this.handler.post(() -> {
            Link link = new Link(new BleDevice(this.adapter.getRemoteDevice(mac)), callback);
            Link old = this.links.put(mac, link);
            if (old != null) {
                old.close();
            }
            callback.onStartConnect();
            link.open();
        });
    }

    public boolean isConnected(BleDevice device) {
        return linkOf(device) != null;
    }

    private Link linkOf(BleDevice device) {
        Link link = device == null ? null : this.links.get(device.getMac());
        return link != null && link.connected ? link : null;
    }

    public void write(final BleDevice device, final String serviceUuid, final String characteristicUuid, final byte[] data, final boolean split, final BleWriteCallback callback) {
        this.handler.post(() -> {
            Link link = linkOf(device);
            BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
            if (link == null) {
                callback.onWriteFailure(new BleException("device not connected"));
            } else if (characteristic == null) {
                callback.onWriteFailure(new BleException("characteristic " + characteristicUuid + " missing"));
            } else {
                List<byte[]> packets = new ArrayList<>();
                int size = split ? this.splitWriteNum : Math.max(data.length, 1);
                for (int start = 0; start == 0 || start < data.length; start += size) {
                    packets.add(Arrays.copyOfRange(data, start, Math.min(start + size, data.length)));
                }
                link.enqueue(link.new Write(characteristic, packets, callback));
            }
        });
    }

    public void notify(final BleDevice device, final String serviceUuid, final String characteristicUuid, final BleNotifyCallback callback) {
        this.handler.post(() -> {
            Link link = linkOf(device);
            BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
            if (link == null) {
                callback.onNotifyFailure(new BleException("device not connected"));
            } else if (characteristic == null) {
                callback.onNotifyFailure(new BleException("characteristic " + characteristicUuid + " missing"));
            } else {
                link.enqueue(link.new Subscribe(characteristic, callback));
            }
        });
    }

    /**
     * Returns nothing here, while FastBle's stopNotify returns whether it could turn notification
     * off.
     */
    public void stopNotify(final BleDevice device, final String serviceUuid, final String characteristicUuid) {
        this.handler.post(() -> {
            Link link = linkOf(device);
            BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
            if (characteristic != null) {
                link.notifyCallbacks.remove(characteristic.getUuid());
                link.enqueue(link.new Subscribe(characteristic, null));
            }
        });
    }

    public void disconnect(final BleDevice device) {
        this.handler.post(() -> {
            Link link = linkOf(device);
            if (link != null) {
                link.activeDisconnect = true;
                link.gatt.disconnect();
            }
        });
    }

    public void destroy() {
        this.handler.post(() -> {
            stopScan();
            for (Link link : new ArrayList<>(this.links.values())) {
                link.close();
            }
        });
    }

    private void log(String message) {
        if (this.log) {
            Log.i(TAG, message);
        }
    }

    /** One device's connection: its gatt, its queue of operations and its notify callbacks. */
    private final class Link extends BluetoothGattCallback {
        private final BleDevice device;
        private final BleGattCallback callback;
        private final ArrayDeque<Operation> queue = new ArrayDeque<>();
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        private final Runnable reopen = this::open;
        private final Runnable connectTimeout = () -> attemptFailed(new BleException("connect timed out"));
        private BluetoothGatt gatt;
        private Operation current;
        private boolean connected;
        private boolean activeDisconnect;
        private int retriesLeft = BleManager.this.reConnectCount;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            log("connecting " + this.device.getMac());
            this.gatt = this.device.getDevice().connectGatt(BleManager.this.context, false, this, BluetoothDevice.TRANSPORT_LE);
            BleManager.this.handler.postDelayed(this.connectTimeout, BleManager.this.connectOverTime);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        // A gatt callback of an attempt that was closed since is stale and ignored.
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            BleManager.this.handler.post(() -> {
                if (g != this.gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS && !this.connected) {
                    log("link up, discovering services of " + this.device.getMac());
                    if (!g.discoverServices()) {
                        attemptFailed(new BleException("service discovery refused"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (this.connected) {
                        dropped(status);
                    } else {
                        attemptFailed(new BleException("gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            BleManager.this.handler.post(() -> {
                if (g != this.gatt || this.connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    attemptFailed(new BleException("service discovery gatt status " + status));
                    return;
                }
                BleManager.this.handler.removeCallbacks(this.connectTimeout);
                this.connected = true;
                log("connected " + this.device.getMac());
                this.callback.onConnectSuccess(this.device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            written(g, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            written(g, status);
        }

        private void written(final BluetoothGatt g, final int status) {
            BleManager.this.handler.post(() -> {
                if (g == this.gatt && this.current != null) {
                    this.current.written(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            BleManager.this.handler.post(() -> {
                BleNotifyCallback notifyCallback = this.notifyCallbacks.get(characteristic.getUuid());
                if (g == this.gatt && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        private void attemptFailed(BleException exception) {
            log("connect attempt failed: " + exception.getMessage());
            closeGatt();
            if (this.retriesLeft-- > 0) {
                BleManager.this.handler.postDelayed(this.reopen, BleManager.this.reConnectInterval);
            } else {
                BleManager.this.links.remove(this.device.getMac(), this);
                this.callback.onConnectFail(this.device, exception);
            }
        }

        private void dropped(int status) {
            log("disconnected " + this.device.getMac());
            BluetoothGatt old = this.gatt;
            close();
            this.callback.onDisConnected(this.activeDisconnect, this.device, old, status);
        }

        // Ends the link for good: later gatt callbacks are stale and queued operations fail.
        void close() {
            BleManager.this.handler.removeCallbacks(this.reopen);
            BleManager.this.links.remove(this.device.getMac(), this);
            this.connected = false;
            closeGatt();
            Operation op = this.current;
            this.current = null;
            if (op != null) {
                this.queue.addFirst(op);
            }
            while ((op = this.queue.poll()) != null) {
                BleManager.this.handler.removeCallbacks(op);
                op.failed(new BleException("device not connected"));
            }
        }

        private void closeGatt() {
            BleManager.this.handler.removeCallbacks(this.connectTimeout);
            if (this.gatt != null) {
                BluetoothGatt old = this.gatt;
                this.gatt = null;
                old.disconnect();
                old.close();
            }
        }

        void enqueue(Operation op) {
            this.queue.add(op);
            if (this.current == null) {
                next();
            }
        }

        private void next() {
            this.current = this.queue.poll();
            if (this.current != null) {
                step(this.current);
            }
        }

        // Starts (or goes on with) the current operation, which has the operation time-out to answer.
        void step(Operation op) {
            BleManager.this.handler.removeCallbacks(op);
            BleManager.this.handler.postDelayed(op, BleManager.this.operateTimeout);
            if (!op.start()) {
                finish(op, new BleException("operation refused"));
            }
        }

        void finish(Operation op, BleException failure) {
            if (op != this.current) {
                return;
            }
            BleManager.this.handler.removeCallbacks(op);
            this.current = null;
            if (failure != null) {
                log(failure.getMessage());
                op.failed(failure);
            }
            next();
        }

        /** A GATT operation; running it (its time-out) ends it with a failure. */
        private abstract class Operation implements Runnable {
            abstract boolean start();

            void written(int status) {
            }

            void failed(BleException exception) {
            }

            @Override
            public void run() {
                finish(this, new BleException("operation timed out"));
            }
        }

        /** Writes the packets one after another, each once the previous one is acknowledged. */
        final class Write extends Operation {
            private final BluetoothGattCharacteristic characteristic;
            private final List<byte[]> packets;
            private final BleWriteCallback writeCallback;
            private int index;

            Write(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback writeCallback) {
                this.characteristic = characteristic;
                this.packets = packets;
                this.writeCallback = writeCallback;
            }

            @Override
            boolean start() {
                log("write " + this.packets.get(this.index).length + " bytes to " + Link.this.device.getMac());
                this.characteristic.setValue(this.packets.get(this.index));
                this.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return Link.this.gatt.writeCharacteristic(this.characteristic);
            }

            @Override
            void written(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(this, new BleException("write gatt status " + status));
                    return;
                }
                this.writeCallback.onWriteSuccess(this.index + 1, this.packets.size(), this.packets.get(this.index));
                if (++this.index < this.packets.size()) {
                    step(this);
                } else {
                    finish(this, null);
                }
            }

            @Override
            void failed(BleException exception) {
                this.writeCallback.onWriteFailure(exception);
            }
        }

        /** Turns notification on (with a callback) or off (without), descriptor included. */
        final class Subscribe extends Operation {
            private final BluetoothGattCharacteristic characteristic;
            private final BleNotifyCallback notifyCallback;

            Subscribe(BluetoothGattCharacteristic characteristic, BleNotifyCallback notifyCallback) {
                this.characteristic = characteristic;
                this.notifyCallback = notifyCallback;
            }

            @Override
            boolean start() {
                boolean enable = this.notifyCallback != null;
                log("notify " + enable + " on " + this.characteristic.getUuid());
                BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null || !Link.this.gatt.setCharacteristicNotification(this.characteristic, enable)) {
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return Link.this.gatt.writeDescriptor(descriptor);
            }

            @Override
            void written(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(this, new BleException("descriptor write gatt status " + status));
                    return;
                }
                if (this.notifyCallback != null) {
                    Link.this.notifyCallbacks.put(this.characteristic.getUuid(), this.notifyCallback);
                    this.notifyCallback.onNotifySuccess();
                }
                finish(this, null);
            }

            @Override
            void failed(BleException exception) {
                if (this.notifyCallback != null) {
                    this.notifyCallback.onNotifyFailure(exception);
                }
            }
        }
    }
}
