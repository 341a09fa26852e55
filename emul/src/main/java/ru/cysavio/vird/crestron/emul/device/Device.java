/*
 * Contract for an emulated device: a name plus an on/off state.
 */
package ru.cysavio.vird.crestron.emul.device;

public interface Device {
    String getName();

    boolean isEnabled();

    void enable();

    void disable();
}
