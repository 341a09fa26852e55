/*
 * Level device whose level is held in an AtomicInteger, so threads see each other's writes without
 * locking; any int is accepted. Its toString gives "(name,1|0,level)", for example "(a,1,50)",
 * which is the three-field form the command parser reads.
 */
package ru.cysavio.vird.crestron.emul.device.impl;

import java.util.concurrent.atomic.AtomicInteger;

import ru.cysavio.vird.crestron.emul.device.LevelDevice;

public class LevelDeviceImpl extends DeviceImpl implements LevelDevice {
    private final AtomicInteger level;

    public LevelDeviceImpl(String name, boolean enabled, int level) {
        super(name, enabled);
        this.level = new AtomicInteger(level);
    }

    @Override
    public int getLevel() {
        return this.level.get();
    }

    @Override
    public void setLevel(int value) {
        this.level.set(value);
    }

    @Override
    public String toString() {
        return "(" + getName() + "," + (isEnabled() ? "1" : "0") + "," + getLevel() + ")";
    }
}
