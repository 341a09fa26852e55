/*
 * Holds a name, on/off flag and integer level, extending the name-and-flag parameter with the
 * level.
 */
package ru.cysavio.vird.crestron.emul.parser;

/**
 * A parsed "name,0|1,level" command parameter.
 */
public class LevelParameter extends Parameter {
    private final int level;

    public LevelParameter(String name, boolean enabled, int level) {
        super(name, enabled);
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
