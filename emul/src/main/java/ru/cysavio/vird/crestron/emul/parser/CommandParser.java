/*
 * Turns one text command of the form "<id> <Name>(<params>)" into DeviceController calls and
 * returns the reply string. exec checks the shape with a regular expression and splits the bracket
 * contents into Parameter objects. doCommand then dispatches on the name to helpers that build the
 * controller's arguments. Get and Set commands reply with the group's current value, while scene
 * and tie commands just reply "0 OK".
 */
package ru.cysavio.vird.crestron.emul.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cysavio.vird.crestron.emul.controller.DeviceController;
import ru.cysavio.vird.crestron.emul.controller.LevelDeviceValue;

public class CommandParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandParser.class);
    /**
     * Group 1 is the numeric id, group 2 the command name and group 3 everything inside the outer
     * brackets. For "SwitchSetAll(", the earlier alternative SwitchSet fails at the bracket and
     * the engine backtracks to the longer name.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^(\\d+) (ConfigGet|SwitchSet|SwitchSetAll|SwitchGet|MixerSet|MixerSetAll|MixerGet|LightSet|LightSetAll|LightGet|GeneralFullSceneList|LogicSetTie|GeneralPreviousSceneList|GeneralNextSceneList|GeneralSceneChange)\\((.*)\\)$");
    private final DeviceController controller;

    public CommandParser(DeviceController controller) {
        this.controller = controller;
    }

    public String exec(String command) {
        if (command == null) {
            throw new IllegalArgumentException("Command is null");
        }
        LOGGER.debug("Parsing command: " + command);
        Matcher m = COMMAND_PATTERN.matcher(command.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Illegal command: " + command);
        }
        // The pattern only guarantees digits, so an id too large for int throws
        // NumberFormatException here.
        int id = Integer.parseInt(m.group(1));
        String commandName = m.group(2);
        String params = m.group(3);
        LOGGER.debug("id: " + id);
        LOGGER.debug("Command: '" + commandName + "'");
        LOGGER.debug("Params: '" + params + "'");
        List<Parameter> parameters = null;
        // Empty brackets give no parameters; a list like "(a,1),(b,0)" is split into bracketed
        // items; anything else is one bare parameter such as "a,1".
        if (params.isEmpty()) {
            parameters = new ArrayList<Parameter>();
        } else if (params.startsWith("(") && params.endsWith(")")) {
            // For example, "(a,1),(b,0,5)" splits into "(a,1" and "(b,0,5)".
            String[] paramsArray = params.split("\\),");
            parameters = new ArrayList<Parameter>(paramsArray.length);
            int i = 1;
            for (String param : paramsArray) {
                // splitting drops the closing bracket from every parameter but the last
                if (i < paramsArray.length) {
                    param = param + ")";
                }
                if (!param.startsWith("(")) {
                    throw new IllegalArgumentException("Parameter " + i + " not started from (");
                }
                if (!param.endsWith(")")) {
                    throw new IllegalArgumentException("Parameter " + i + " not ends with )");
                }
                // Strips the outer brackets, so "(b,0,5)" is parsed as "b,0,5". The counter i is
                // the 1-based position used in error messages.
                Parameter parameter = parseParameter(param.substring(1, param.length() - 1), i);
                parameters.add(parameter);
                i++;
            }
        } else {
            // A bare GeneralSceneChange argument is answered directly without parsing, so it need
            // not have the name,state form.
            if (commandName.equals("GeneralSceneChange")) {
                return setScenes(params);
            }
            parameters = new ArrayList<Parameter>();
            parameters.add(parseParameter(params, 1));
        }
        return doCommand(id, commandName, parameters);
    }

    /**
     * Accepts "name,state" or "name,state,level", where state must be exactly 0 or 1. For example,
     * "b,0,5" gives a disabled LevelParameter b with level 5. String.split drops trailing empty
     * fields, so "a,1," counts as two fields.
     */
    private Parameter parseParameter(String value, int i) {
        String[] paramValues = value.split(",");
        if (paramValues.length < 2 || paramValues.length > 3) {
            throw new IllegalArgumentException("Invalid parameter " + i);
        }
        boolean enabled = false;
        if (paramValues[1].equals("0")) {
            enabled = false;
        } else if (paramValues[1].equals("1")) {
            enabled = true;
        } else {
            throw new IllegalArgumentException("Invalid parameter " + i);
        }
        if (paramValues.length == 2) {
            return new Parameter(paramValues[0], enabled);
        }
        return new LevelParameter(paramValues[0], enabled, Integer.parseInt(paramValues[2]));
    }

    /**
     * Switch commands use on/off parameters, Mixer and Light share the level handlers, and each
     * Get variant returns the group value for id; ConfigGet ignores id. The final else is reached
     * only by a name outside the pattern's list.
     */
    private String doCommand(int id, String command, List<Parameter> params) {
        LOGGER.debug("Doing command " + command + " for device group with id " + id + " with params: " + params);
        if (command.equals("ConfigGet")) {
            return this.controller.getConfig();
        }
        if (command.equals("SwitchSet")) {
            return setDevice(id, params);
        }
        if (command.equals("SwitchSetAll")) {
            return setAllDevice(id, params);
        } else if (command.equals("SwitchGet")) {
            return getResponseForDeviceGroup(id);
        } else if (command.equals("MixerSet")) {
            return setLevelDevice(id, params);
        } else if (command.equals("MixerSetAll")) {
            return setAllLevelDevice(id, params);
        } else if (command.equals("MixerGet")) {
            return getResponseForDeviceGroup(id);
        } else if (command.equals("LightSet")) {
            return setLevelDevice(id, params);
        } else if (command.equals("LightSetAll")) {
            return setAllLevelDevice(id, params);
        } else if (command.equals("LightGet")) {
            return getResponseForDeviceGroup(id);
        } else if (command.startsWith("General") || command.equals("LogicSetTie")) {
            // Scenes and ties are not emulated: every such command is answered like a scene change.
            return setScenes(params.toString());
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Ignores its argument and always reports success.
     */
    private String setScenes(String params) {
        return "0 OK";
    }

    private String getResponseForDeviceGroup(int id) {
        return this.controller.groupGet(id);
    }


    /**
     * Exactly one parameter is required, and the reply is read through groupGet after the change.
     */
    private String setDevice(int id, List<Parameter> params) {
        if (params.size() != 1) {
            throw new IllegalArgumentException("Invalid parameters count");
        }

        Parameter parameter = params.get(0);
        if (parameter.isEnabled()) {
            this.controller.enableDevice(id, parameter.getName());
        } else {
            this.controller.disableDevice(id, parameter.getName());
        }

        return getResponseForDeviceGroup(id);
    }

    /**
     * Parameters go into a HashMap, so a repeated name keeps only its last state, and the
     * controller applies them in hash order, not command order. Any level is ignored here.
     */
    private String setAllDevice(int id, List<Parameter> params) {
        Map<String, Boolean> value = new HashMap<String, Boolean>(params.size());
        for (Parameter param : params) {
            value.put(param.getName(), param.isEnabled());
        }
        this.controller.groupSetAll(id, value);
        return getResponseForDeviceGroup(id);
    }

    /**
     * A two-field parameter such as "a,1" has no level, and this cast throws ClassCastException
     * for it.
     */
    private String setLevelDevice(int id, List<Parameter> params) {
        if (params.size() != 1) {
            throw new IllegalArgumentException("Invalid parameters count");
        }
        LevelParameter parameter = (LevelParameter) params.get(0);
        this.controller.levelDeviceSet(id, parameter.getName(), new LevelDeviceValue(parameter.isEnabled(), parameter.getLevel()));
        return getResponseForDeviceGroup(id);
    }

    /**
     * Every parameter needs a level for the cast. As in setAllDevice, repeated names collapse to
     * the last one.
     */
    private String setAllLevelDevice(int id, List<Parameter> params) {
        Map<String, LevelDeviceValue> value = new HashMap<String, LevelDeviceValue>(params.size());
        for (Parameter param : params) {
            LevelParameter levelParameter = (LevelParameter) param;
            value.put(param.getName(), new LevelDeviceValue(levelParameter.isEnabled(), levelParameter.getLevel()));
        }
        this.controller.levelGroupSetAll(id, value);
        return getResponseForDeviceGroup(id);
    }
}
