/*
 * Holds the emulated device groups keyed by id and serves the operations the command parser needs:
 * listing the whole configuration, reading one group, and switching devices or setting their
 * levels. Each changing method finds the group, then the device by name, applies the change and
 * returns the group's current value string, so the caller gets the new state in the same call. An
 * unknown group id or device name raises IllegalArgumentException. Groups must be registered
 * through addGroup before any command refers to them.
 */
package ru.cysavio.vird.crestron.emul.controller;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.cysavio.vird.crestron.emul.TestConfiguration;
import ru.cysavio.vird.crestron.emul.device.Device;
import ru.cysavio.vird.crestron.emul.device.DeviceGroup;
import ru.cysavio.vird.crestron.emul.device.LevelDevice;
import ru.cysavio.vird.crestron.emul.parser.CommandParser;

public class DeviceController {
    /**
     * LinkedHashMap keeps insertion order, so getConfig lists groups in the order addGroup
     * received them; the synchronized wrapper serialises single map calls.
     */
    private final Map<Integer, DeviceGroup> groups = Collections.synchronizedMap(new LinkedHashMap<>());

    public void addGroup(DeviceGroup group) {
        // Ids must be unique, so a second group with an existing id is rejected instead of
        // replacing the first.
        if (groups.containsKey(group.getId())) {
            throw new IllegalArgumentException("Already has device with id " + group.getId());
        }
        groups.put(group.getId(), group);
    }

    /**
     * Returns null for an unknown id, unlike the other lookups here, which throw.
     */
    public DeviceGroup getGroup(int id) {
        return groups.get(id);
    }

    /**
     * Builds the ConfigGet reply as "0 Config(" plus each group's getFullValue, comma-separated,
     * plus ")". For example, two groups give "0 Config((1,...),(2,...))" and no groups give "0
     * Config()".
     */
    public String getConfig() {
        StringBuilder result = new StringBuilder(groups.size() * 1024);
        result.append("0 Config(");
        Collection<DeviceGroup> values = groups.values();
        int i = 0;
        for (DeviceGroup deviceGroup : values) {
            result.append(deviceGroup.getFullValue());
            // Only the last group reaches i == values.size() - 1, so every group but the last is
            // followed by a comma.
            if (i < values.size() - 1) {
                result.append(',');
            }
            i++;
        }
        result.append(')');
        return result.toString();
    }

    /**
     * Shared body of enableDevice and disableDevice. The returned getValue string carries the id
     * prefix and shows the change just made.
     */
    private String deviceSet(int deviceGroupId, String deviceName, boolean enable) {
        DeviceGroup group = groups.get(deviceGroupId);
        if (group == null) {
            throw new IllegalArgumentException("Unknown group with id: " + deviceGroupId);
        }
        Device device = group.getDevice(deviceName);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device with name: " + deviceName);
        }
        if (enable) {
            device.enable();
        } else {
            device.disable();
        }
        return group.getValue();
    }

    public String enableDevice(int deviceGroupId, String deviceName) {
        return deviceSet(deviceGroupId, deviceName, true);
    }

    public String disableDevice(int deviceGroupId, String deviceName) {
        return deviceSet(deviceGroupId, deviceName, false);
    }

    /**
     * States are applied in the map's iteration order. An unknown name throws after the earlier
     * entries were already applied, so the group can be left partly changed; an empty map changes
     * nothing.
     */
    public String groupSetAll(int deviceGroupId, Map<String, Boolean> states) {
        DeviceGroup group = groups.get(deviceGroupId);
        if (group == null) {
            throw new IllegalArgumentException("Unknown group with id: " + deviceGroupId);
        }
        for (Map.Entry<String, Boolean> entry : states.entrySet()) {
            Device device = group.getDevice(entry.getKey());
            if (device == null) {
                throw new IllegalArgumentException("Unknown device with name: " + entry.getKey());
            }
            if (entry.getValue()) {
                device.enable();
                continue;
            }
            device.disable();
        }
        return group.getValue();
    }

    public String groupGet(int deviceGroupId) {
        DeviceGroup group = groups.get(deviceGroupId);
        if (group == null) {
            throw new IllegalArgumentException("Unknown group with id: " + deviceGroupId);
        }
        return group.getValue();
    }

    /**
     * A non-null device that is not a LevelDevice makes this cast throw ClassCastException. The
     * enabled state is set before the level, and the returned value shows both.
     */
    public String levelDeviceSet(int deviceGroupId, String deviceName, LevelDeviceValue value) {
        DeviceGroup group = groups.get(deviceGroupId);
        if (group == null) {
            throw new IllegalArgumentException("Unknown group with id: " + deviceGroupId);
        }
        LevelDevice device = (LevelDevice) group.getDevice(deviceName);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device with name: " + deviceName);
        }
        if (value.isEnabled()) {
            device.enable();
        } else {
            device.disable();
        }
        device.setLevel(value.getLevel());
        return group.getValue();
    }

    /**
     * Same per-entry steps as levelDeviceSet over a whole map, and it likewise leaves earlier
     * entries applied when a later one fails.
     */
    public String levelGroupSetAll(int deviceGroupId, Map<String, LevelDeviceValue> states) {
        DeviceGroup group = groups.get(deviceGroupId);
        if (group == null) {
            throw new IllegalArgumentException("Unknown group with id: " + deviceGroupId);
        }
        for (Map.Entry<String, LevelDeviceValue> entry : states.entrySet()) {
            LevelDevice device = (LevelDevice) group.getDevice(entry.getKey());
            if (device == null) {
                throw new IllegalArgumentException("Unknown device with name: " + entry.getKey());
            }
            if (entry.getValue().isEnabled()) {
                device.enable();
            } else {
                device.disable();
            }
            device.setLevel(entry.getValue().getLevel());
        }
        return group.getValue();
    }

    /**
     * Loads a test configuration into a fresh controller and prints its ConfigGet reply.
     */
    public static void main(String[] args) {
        DeviceController controller = new DeviceController();
        TestConfiguration testConfiguration = new TestConfiguration(5, 10);
        Map<Integer, DeviceGroup> groups = testConfiguration.getGroups();
        for (DeviceGroup deviceGroup : groups.values()) {
            controller.addGroup(deviceGroup);
        }
        System.out.println(controller.getConfig());
        new CommandParser(controller);
    }
}
