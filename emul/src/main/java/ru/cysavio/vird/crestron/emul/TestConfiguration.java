/*
 * Builds a random set of device groups of three kinds (switches, mixers and lights) once, inside
 * the constructor, and exposes them keyed by group id. Each group gets a unique id from
 * generateId, a name ending in that id, a random boolean flag and a random number of devices.
 * Mixer and light devices also get a random level from 0 to 100. Every generateId call records its
 * result in the shared ids set, which keeps ids unique across all three kinds.
 */
package ru.cysavio.vird.crestron.emul;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import ru.cysavio.vird.crestron.emul.device.DeviceGroup;
import ru.cysavio.vird.crestron.emul.device.impl.DeviceImpl;
import ru.cysavio.vird.crestron.emul.device.impl.LevelDeviceImpl;

/**
 * Набор произвольных групп устройств
 *
 */
public class TestConfiguration {
    private static final String SWITCH_GROUP_TYPE_NAME = "switcher-group";
    private static final String MIXER_GROUP_TYPE_NAME = "audio-mixer";
    private static final String LIGHT_GROUP_TYPE_NAME = "brightness-group";
    private static final String SWITCH_TYPE_NAME = "Switch";
    private static final String MIXER_TYPE_NAME = "Mixer";
    private static final String LIGHT_TYPE_NAME = "Light";

    private static final String SWITCH_GROUP_BASE_NAME = "Выключатели-";
    private static final String MIXER_GROUP_BASE_NAME = "Аудиомикшер-";
    private static final String LIGHT_GROUP_BASE_NAME = "Осветительные приборы-";

    private static final String SWITCH_BASE_NAME = "Выключатель-";
    private static final String MIXER_BASE_NAME = "Фейдер-";
    private static final String LIGHT_BASE_NAME = "Лампа-";

    private final Random random = new Random(System.nanoTime());
    /**
     * Ids already handed out, across all group kinds.
     */
    private final Set<Integer> ids = new HashSet<Integer>();

    /**
     * LinkedHashMap keeps insertion order, so iteration yields switch groups, then mixer groups,
     * then light groups.
     */
    private final Map<Integer, DeviceGroup> groups = new LinkedHashMap<Integer, DeviceGroup>();

    /**
     * Генерируем группы.
     * @param maxTypeGroups - максимальное количество групп каждого типа.
     * @param maxDevicesInGroup - максимальное количество девайсов в группе.
     */
    @SuppressWarnings("unchecked")
    public TestConfiguration(int maxTypeGroups, int maxDevicesInGroup) {
        // The bound of nextInt is exclusive, so with maxTypeGroups 5 each kind gets 0 to 4 groups.
        // A bound of zero or below makes nextInt throw IllegalArgumentException.
        int switchGroupsCount = random.nextInt(maxTypeGroups);
        int mixerGroupsCount = random.nextInt(maxTypeGroups);
        int lightGroupsCount = random.nextInt(maxTypeGroups);
        for (int i = 0; i < switchGroupsCount; i++) {
            int id = generateId();
            String groupName = SWITCH_GROUP_BASE_NAME + id;
            DeviceGroup<DeviceImpl> switchGroup = new DeviceGroup<DeviceImpl>(id, groupName, SWITCH_GROUP_TYPE_NAME, SWITCH_TYPE_NAME, random.nextBoolean(), DeviceImpl.class);
            // Devices are numbered from 0 within each group, so device names repeat across groups.
            // With maxDevicesInGroup 10, a group holds Выключатель-0 up to at most Выключатель-8.
            int switchesCount = random.nextInt(maxDevicesInGroup);
            for (int j = 0; j < switchesCount; j++) {
                String deviceName = SWITCH_BASE_NAME + j;
                DeviceImpl device = new DeviceImpl(deviceName, random.nextBoolean());
                switchGroup.addDevice(device);
            }
            this.groups.put(switchGroup.getId(), switchGroup);
        }
        for (int i = 0; i < mixerGroupsCount; i++) {
            int id = generateId();
            String groupName = MIXER_GROUP_BASE_NAME + id;
            DeviceGroup<LevelDeviceImpl> mixerGroup = new DeviceGroup<LevelDeviceImpl>(id, groupName, MIXER_GROUP_TYPE_NAME, MIXER_TYPE_NAME, random.nextBoolean(), LevelDeviceImpl.class);
            int mixersCount = random.nextInt(maxDevicesInGroup);
            for (int j = 0; j < mixersCount; j++) {
                String deviceName = MIXER_BASE_NAME + j;
                // nextInt(101) gives a level from 0 to 100 inclusive.
                LevelDeviceImpl device = new LevelDeviceImpl(deviceName, random.nextBoolean(), random.nextInt(101));
                mixerGroup.addDevice(device);
            }
            this.groups.put(mixerGroup.getId(), mixerGroup);
        }
        for (int i = 0; i < lightGroupsCount; i++) {
            int id = generateId();
            String groupName = LIGHT_GROUP_BASE_NAME + id;
            DeviceGroup<LevelDeviceImpl> lightGroup = new DeviceGroup<LevelDeviceImpl>(id, groupName, LIGHT_GROUP_TYPE_NAME, LIGHT_TYPE_NAME, random.nextBoolean(), LevelDeviceImpl.class);
            int lampsCount = random.nextInt(maxDevicesInGroup);
            for (int j = 0; j < lampsCount; j++) {
                String deviceName = LIGHT_BASE_NAME + j;
                LevelDeviceImpl device = new LevelDeviceImpl(deviceName, random.nextBoolean(), random.nextInt(101));
                lightGroup.addDevice(device);
            }
            this.groups.put(lightGroup.getId(), lightGroup);
        }
    }

    /**
     * Draws from 1 to 999 and retries on 0 or on any id already used. For example, if 17 is taken,
     * a new draw of 17 is discarded and another value is drawn. The constructor's bounds need at
     * most 12 ids, so retries are uncommon.
     */
    private int generateId() {
        int id;
        do {
            id = random.nextInt(1000);
        } while (id == 0 || ids.contains(id));
        ids.add(id);
        return id;
    }

    /**
     * Returns the live map, not a copy. The server reads it once to register each group with its
     * controller.
     */
    public Map<Integer, DeviceGroup> getGroups() {
        return groups;
    }
}
