/*
 * Runs CommandParser.exec against a DeviceController with three groups built afresh before each
 * test. Switches hold name and flag, while mixers and lights also hold a level. Each test feeds
 * command lines and compares the exact reply text, which depends on group ids, device insertion
 * order and the current device state. One test checks how bad input fails: which exception type is
 * thrown, which messages they carry, and that a rejected command leaves the group as it was.
 */
package ru.cysavio.vird.crestron.emul.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;

import ru.cysavio.vird.crestron.emul.controller.DeviceController;
import ru.cysavio.vird.crestron.emul.device.DeviceGroup;
import ru.cysavio.vird.crestron.emul.device.impl.DeviceImpl;
import ru.cysavio.vird.crestron.emul.device.impl.LevelDeviceImpl;

public class CommandParserTest {
    private CommandParser parser;

    /**
     * Runs before every test, so state changed by one test never reaches another.
     */
    @Before
    public void setUp() {
        // The boolean argument shows up as the fourth field of the group's config entry, 1 for
        // true and 0 for false, as the ConfigGet expectation shows.
        DeviceGroup<DeviceImpl> switches = new DeviceGroup<DeviceImpl>(1, "Выключатели-1", "switcher-group", "Switch", true, DeviceImpl.class);
        switches.addDevice(new DeviceImpl("Выключатель-0", false));
        switches.addDevice(new DeviceImpl("Выключатель-1", true));
        DeviceGroup<LevelDeviceImpl> mixers = new DeviceGroup<LevelDeviceImpl>(2, "Аудиомикшер-2", "audio-mixer", "Mixer", false, LevelDeviceImpl.class);
        mixers.addDevice(new LevelDeviceImpl("Фейдер-0", false, 10));
        mixers.addDevice(new LevelDeviceImpl("Фейдер-1", true, 20));
        DeviceGroup<LevelDeviceImpl> lights = new DeviceGroup<LevelDeviceImpl>(3, "Осветительные приборы-3", "brightness-group", "Light", true, LevelDeviceImpl.class);
        lights.addDevice(new LevelDeviceImpl("Лампа-0", true, 30));
        lights.addDevice(new LevelDeviceImpl("Лампа-1", false, 40));
        DeviceController controller = new DeviceController();
        controller.addGroup(switches);
        controller.addGroup(mixers);
        controller.addGroup(lights);
        parser = new CommandParser(controller);
    }

    @Test
    public void configGetListsAllGroups() {
        // Groups appear in the order they were added, each with id, name, type, flag and the
        // command word wrapping its devices; level devices render as (name,flag,level).
        assertEquals("0 Config("
                + "(1,Выключатели-1,switcher-group,1,Switch((Выключатель-0,0),(Выключатель-1,1))),"
                + "(2,Аудиомикшер-2,audio-mixer,0,Mixer((Фейдер-0,0,10),(Фейдер-1,1,20))),"
                + "(3,Осветительные приборы-3,brightness-group,1,Light((Лампа-0,1,30),(Лампа-1,0,40))))",
                parser.exec("1 ConfigGet()"));
    }

    @Test
    public void switchSetSetAllGet() {
        // SwitchSet changes only the named device; the reply is prefixed with the group id and
        // always lists every device of the group.
        assertEquals("1 Switch((Выключатель-0,1),(Выключатель-1,1))", parser.exec("1 SwitchSet(Выключатель-0,1)"));
        // SetAll takes a comma-separated list of parenthesised parameters and overwrites each
        // listed device.
        assertEquals("1 Switch((Выключатель-0,0),(Выключатель-1,0))", parser.exec("1 SwitchSetAll((Выключатель-0,0),(Выключатель-1,0))"));
        // Get returns the state left by the previous SetAll.
        assertEquals("1 Switch((Выключатель-0,0),(Выключатель-1,0))", parser.exec("1 SwitchGet()"));
    }

    @Test
    public void mixerSetSetAllGet() {
        // A level parameter sets flag and level together: Фейдер-0 goes from off, 10 to on, 55,
        // while Фейдер-1 keeps on, 20.
        assertEquals("2 Mixer((Фейдер-0,1,55),(Фейдер-1,1,20))", parser.exec("2 MixerSet(Фейдер-0,1,55)"));
        assertEquals("2 Mixer((Фейдер-0,0,5),(Фейдер-1,0,100))", parser.exec("2 MixerSetAll((Фейдер-0,0,5),(Фейдер-1,0,100))"));
        assertEquals("2 Mixer((Фейдер-0,0,5),(Фейдер-1,0,100))", parser.exec("2 MixerGet()"));
    }

    @Test
    public void lightSetSetAllGet() {
        // LightSet is given its parameter in an extra pair of parentheses, unlike the SwitchSet
        // and MixerSet calls above, and is accepted.
        assertEquals("3 Light((Лампа-0,1,30),(Лампа-1,1,75))", parser.exec("3 LightSet((Лампа-1,1,75))"));
        // Levels 0 and 1 are stored as given.
        assertEquals("3 Light((Лампа-0,0,0),(Лампа-1,1,1))", parser.exec("3 LightSetAll((Лампа-0,0,0),(Лампа-1,1,1))"));
        assertEquals("3 Light((Лампа-0,0,0),(Лампа-1,1,1))", parser.exec("3 LightGet()"));
    }

    @Test
    public void sceneAndTieCommandsAnswerOk() {
        // Scene and tie commands answer "0 OK" whatever their arguments.
        assertEquals("0 OK", parser.exec("0 GeneralSceneChange(x)"));
        assertEquals("0 OK", parser.exec("0 GeneralFullSceneList()"));
        assertEquals("0 OK", parser.exec("0 LogicSetTie((a,1))"));
    }

    @Test
    public void badCommandsAreRejected() {
        // A parameter list without parentheses is rejected.
        assertThrows(IllegalArgumentException.class, () -> parser.exec("1 SwitchSet Выключатель-0,1"));
        // The flag accepts only 0 or 1; 2 is rejected.
        assertThrows(IllegalArgumentException.class, () -> parser.exec("1 SwitchSet(Выключатель-0,2)"));
        // An id with no matching group fails with a message naming that id.
        IllegalArgumentException unknownGroup = assertThrows(IllegalArgumentException.class, () -> parser.exec("9 SwitchGet()"));
        assertEquals("Unknown group with id: 9", unknownGroup.getMessage());
        // A name not in the group fails with a message naming it.
        IllegalArgumentException unknownDevice = assertThrows(IllegalArgumentException.class, () -> parser.exec("1 SwitchSet(Нет,1)"));
        assertEquals("Unknown device with name: Нет", unknownDevice.getMessage());
        // A level group given a parameter without a level fails with ClassCastException, not
        // IllegalArgumentException.
        assertThrows(ClassCastException.class, () -> parser.exec("2 MixerSet(Фейдер-0,1)"));
        // One incomplete item inside SetAll is enough for the whole command to fail the same way.
        assertThrows(ClassCastException.class, () -> parser.exec("3 LightSetAll((Лампа-0,1,5),(Лампа-1,1))"));
        // The mixer still holds its setUp values, so the failed MixerSet changed nothing.
        assertEquals("2 Mixer((Фейдер-0,0,10),(Фейдер-1,1,20))", parser.exec("2 MixerGet()"));
    }
}
