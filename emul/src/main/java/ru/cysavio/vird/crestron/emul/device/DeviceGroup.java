/*
 * Represents one group of emulated devices with a fixed id, name, two type labels and an enabled
 * flag, plus a name-keyed set of devices of one type. The group renders itself as getValue for
 * single-group replies and as getFullValue for the configuration listing. Both forms use each
 * device's toString, in insertion order.
 */
package ru.cysavio.vird.crestron.emul.device;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.map.TypedMap;

public class DeviceGroup<T extends Device> {
    private final int id;
    private final String name;
    private final String groupTypeName;
    private final String typeName;
    private final boolean enabled;
    private final Map<String, T> devices;

    public DeviceGroup(int id, String name, String groupTypeName, String typeName, boolean enabled, Class<T> clazz) {
        this.id = id;
        this.name = name;
        this.groupTypeName = groupTypeName;
        this.typeName = typeName;
        this.enabled = enabled;
        // On every put, TypedMap requires a String key and an instance of clazz as the value, and
        // throws IllegalArgumentException otherwise.
        this.devices = Collections.synchronizedMap((Map<String, T>) TypedMap.decorate(new LinkedHashMap<String, T>(), String.class, clazz));
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getGroupTypeName() {
        return this.groupTypeName;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * A device whose name is already present replaces the earlier one, which keeps its original
     * position.
     */
    public void addDevice(T device) {
        this.devices.put(device.getName(), device);
    }

    public T getDevice(String name) {
        return this.devices.get(name);
    }

    /**
     * Produces "typeName(d1,d2,...)", with an "id " prefix when includeId is set. For example, id
     * 3, type label T and two level devices give "3 T((a,1,50),(b,0,0))"; an empty group gives "3
     * T()".
     */
    private String getDeviceValue(boolean includeId) {
        StringBuilder result = new StringBuilder(this.devices.size() * 64);
        if (includeId) {
            result.append(getId());
            result.append(' ');
        }
        result.append(getTypeName());
        result.append('(');
        Collection<T> values = this.devices.values();
        int i = 0;
        for (T value : values) {
            result.append(value.toString());
            if (i < values.size() - 1) {
                result.append(',');
            }

            i++;
        }
        result.append(')');
        return result.toString();
    }

    public String getValue() {
        return getDeviceValue(true);
    }


    /**
     * Produces "(id,name,groupTypeName,1|0,typeName(...))", the per-group element of the ConfigGet
     * reply.
     */
    public String getFullValue() {
        StringBuilder result = new StringBuilder(this.devices.size() * 64);
        result.append('(');
        result.append(getId());
        result.append(',');
        result.append(getName());
        result.append(',');
        result.append(getGroupTypeName());
        result.append(',');
        result.append(isEnabled() ? '1' : '0');
        result.append(',');
        result.append(getDeviceValue(false));
        result.append(')');
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides equality, matching its use as the controller's unique key.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceGroup that = (DeviceGroup) o;

        if (this.id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
