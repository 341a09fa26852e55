package ru.cysavio.vird.crestron.emul.device.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.cysavio.vird.crestron.emul.device.Device;

public class DeviceImpl implements Device {
    private final String name;
    /**
     * An AtomicBoolean makes a state set on one connection thread visible to readers on others.
     */
    private final AtomicBoolean enabled;

    public DeviceImpl(String name, boolean enabled) {
        this.name = name;
        this.enabled = new AtomicBoolean(enabled);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled.get();
    }

    @Override
    public void enable() {
        this.enabled.set(true);
    }

    @Override
    public void disable() {
        this.enabled.set(false);
    }

    /**
     * Renders as "(name,1|0)", for example "(a,1)". This is the text embedded in group values.
     */
    @Override
    public String toString() {
        return "(" + getName() + "," + (isEnabled() ? "1" : "0") + ")";
    }
}
