package ru.cysavio.vird.crestron.emul.controller;

/**
 * The state and level to set on a level device.
 */
public class LevelDeviceValue {
    private final boolean enabled;
    private final int level;

    public LevelDeviceValue(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getLevel() {
        return this.level;
    }
}
