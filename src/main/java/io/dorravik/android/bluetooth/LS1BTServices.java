/*
 * Maps service and characteristic keys to Bluetooth UUIDs built from a subclass prefix, a
 * four-digit id and a fixed tail; each subclass registers its keys in its constructor.
 */
package io.dorravik.android.bluetooth;

import java.util.HashMap;
import java.util.UUID;

public abstract class LS1BTServices {

    private HashMap<String, UUID> mServiceMap = new HashMap<>();
    private HashMap<String, UUID> mCharMap = new HashMap<>();

    /**
     * Example: prefix DA55 with id 0001 gives DA550001-50A8-48AF-96F2-8E6195400475, so prefix and
     * id together form the first eight-digit group.
     */
    private UUID makeUUID(final String serviceId) {
        return UUID.fromString(getUUIDPrefix() + serviceId + "-50A8-48AF-96F2-8E6195400475");
    }

    void addService(final IService service, final String id) {
        // Keys are the enum constant's toString, its name for these enums, so same-named constants
        // from different enums would share one entry.
        mServiceMap.put(service.toString(), makeUUID(id));
    }

    void addCharacteristic(final IChar characteristic, final String id) {
        mCharMap.put(characteristic.toString(), makeUUID(id));
    }

    public UUID getServiceUUID(final IService service) {
        // Returns null for a key this layout never registered; hasService tells the two cases
        // apart.
        return mServiceMap.get(service.toString());
    }

    public UUID getCharacteristicUUID(final IChar characteristic) {
        return mCharMap.get(characteristic.toString());
    }

    public boolean hasService(final IService service) {
        return mServiceMap.containsKey(service.toString());
    }

    public boolean hasCharacteristic(final IChar characteristic) {
        return mCharMap.containsKey(characteristic.toString());
    }

    abstract String getUUIDPrefix();

    public interface IService { }
    public interface IChar { }
}
