/*
 * Holds a parsed command parameter: device name and on/off flag, fixed at construction with no
 * setters.
 */
package ru.cysavio.vird.crestron.emul.parser;

/**
 * A parsed "name,0|1" command parameter.
 */
public class Parameter {
    private final String name;
    private final boolean enabled;

    public Parameter(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
