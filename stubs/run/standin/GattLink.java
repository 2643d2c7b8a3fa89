/*
 * Part of the stand-in power meter (see PowerMeter): one connection between the phone's
 * BluetoothGatt and a meter. It fills the gatt with the meter's services, stands between the gatt
 * and the phone's callback to see the writes and subscriptions, and sends notifications.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.conn.devices.btle.BTLEDescriptor;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class GattLink extends BluetoothGattCallback {

    private static final Executor STACK = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "GattLink-stack");
        thread.setDaemon(true);
        return thread;
    });

    private final PowerMeter mMeter;
    private final BluetoothGatt mGatt;
    private final ShadowBluetoothGatt mShadow;
    private final BluetoothGattCallback mPhone;
    private final Map<Type, BluetoothGattCharacteristic> mChars = new EnumMap<>(Type.class);
    private final Set<Type> mSubscribed = EnumSet.noneOf(Type.class);

    GattLink(PowerMeter meter, BluetoothGatt gatt) {
        mMeter = meter;
        mGatt = gatt;
        mShadow = shadowOf(gatt);
        mPhone = mShadow.getGattCallback();

        final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
        for (Map.Entry<Type, UUID> entry : meter.mServices.entrySet()) {
            final Type type = entry.getKey();
            BluetoothGattService service = services.get(entry.getValue());
            if (service == null) {
                service = new BluetoothGattService(entry.getValue(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                services.put(entry.getValue(), service);
            }
            final int properties = meter.mProperties.get(type);
            final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getUuid(), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid(),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            final byte[] value = meter.readValue(type);
            if (value != null) {
                c.setValue(value);
            }
            service.addCharacteristic(c);
            mChars.put(type, c);
        }
        meter.firmware.addVersionCharacteristic(services);
        for (BluetoothGattService service : services.values()) {
            mShadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : mChars.values()) {
            mShadow.allowCharacteristicNotification(c);
        }
        mShadow.setRssi(meter.rssi);
        mShadow.setGattCallback(this);
    }

    void connect(String address) {
        if (!mShadow.isClosed()) {
            mShadow.notifyConnection(address);
        }
    }

    void drop() {
        mShadow.notifyDisconnection(mMeter.address);
    }

    boolean isUp() {
        return mShadow.isConnected() && !mShadow.isClosed();
    }

    /**
     * Gives a readable characteristic the value; sends it to the phone when the link is up and the
     * phone subscribed to it. A control point's value stays the phone's own: the phone sets it for
     * its next write, perhaps at this very moment.
     */
    synchronized boolean send(Type type, byte[] value) {
        final BluetoothGattCharacteristic c = mChars.get(type);
        if (c == null) {
            return false;
        }
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            c.setValue(value);
        }
        if (!isUp() || !mSubscribed.contains(type)) {
            return false;
        }
        PowerMeter.TRAFFIC.incrementAndGet();
        // The phone gets the value in a characteristic of its own, which no write changes before
        // the phone reads it.
        final BluetoothGattCharacteristic sent = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
        sent.setValue(value);
        // Android's BluetoothGatt passes the callback its own characteristic from the discovered
        // service. The copy passed here belongs to no service and has no descriptors, so
        // getService() on it gives null and getDescriptor() finds nothing.
        mPhone.onCharacteristicChanged(mGatt, sent, value);
        return true;
    }

    // the phone's callback, seen on its way

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        final byte[] request = c.getValue();
        PowerMeter.TRAFFIC.incrementAndGet();
        // A write without response has nothing to wait for: the meter has the data before the
        // phone's next write, which the phone may make from this callback (DFU image packets).
        final boolean noResponse = c.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        if (noResponse) {
            mMeter.onWrite(this, Type.fromUuid(c.getUuid()), request);
        }
        mPhone.onCharacteristicWrite(gatt, c, status);
        if (!noResponse) {
            mMeter.onWrite(this, Type.fromUuid(c.getUuid()), request);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        final Type type = Type.fromUuid(d.getCharacteristic().getUuid());
        final byte[] v = d.getValue();
        synchronized (this) {
            if (type != null && d.getUuid().equals(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid())) {
                if (v != null && v.length > 0 && (v[0] & 0x03) != 0) {
                    mSubscribed.add(type);
                } else {
                    mSubscribed.remove(type);
                }
            }
        }
        PowerMeter.TRAFFIC.incrementAndGet();
        // The phone's Bluetooth stack answers on its own thread once the caller has gone on to
        // wait for the answer (the DFU library only starts waiting after writeDescriptor).
        final Thread caller = Thread.currentThread();
        final long latest = System.nanoTime() + 50_000_000L;
        STACK.execute(() -> {
            while (caller.getState() == Thread.State.RUNNABLE && System.nanoTime() < latest) {
                Thread.yield();
            }
            mPhone.onDescriptorWrite(gatt, d, status);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        PowerMeter.TRAFFIC.incrementAndGet();
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mMeter.onLinkDown(this);
        }
        mPhone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        PowerMeter.TRAFFIC.incrementAndGet();
        mPhone.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
        PowerMeter.TRAFFIC.incrementAndGet();
        mPhone.onCharacteristicRead(gatt, c, value, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        PowerMeter.TRAFFIC.incrementAndGet();
        mPhone.onCharacteristicRead(gatt, c, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        mPhone.onCharacteristicChanged(gatt, c, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        mPhone.onCharacteristicChanged(gatt, c);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
        mPhone.onDescriptorRead(gatt, d, status, value);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        mPhone.onDescriptorRead(gatt, d, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        PowerMeter.TRAFFIC.incrementAndGet();
        mPhone.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        mPhone.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        mPhone.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        mPhone.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        mPhone.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onServiceChanged(BluetoothGatt gatt) {
        mPhone.onServiceChanged(gatt);
    }
}
