/*
 * A device that carries an integer level besides its on/off state.
 */
package ru.cysavio.vird.crestron.emul.device;

public interface LevelDevice extends Device {
    int getLevel();

    void setLevel(int value);
}
