package com.mivedor.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for accessing registered properties.
 */
public final class PropertyAccessor {
    private static final String TAG = PropertyAccessor.class.getName();

    /**
     * Getter interface.
     *
     * Objects wishing to register properties they would like to make available,
     * must implement this interface, and supply an instance as a parameter
     * to the registerGetter() registration function.
     *
     * @see #registerGetter registerGetter()
     */
    public interface GetCommand {
        String run();
    }

    /**
     * Setter interface.
     *
     * Objects wishing to register properties which can be set must implement
     * this interface, and supply an instance as a parameter to the registerSetter()
     * registration function.
     *
     * @see #registerSetter registerSetter()
     */
    public interface SetCommand {
        int run(String value);
    }

    public static final String FIELD_OBJECT_REFERENCE = "__FIELD_OBJECT_REFERENCE__";

    /** System provided property. */
    private static final String PROPERTY_MODEL = "MODEL";

    private static Map<String, GetCommand> get_cmds;
    private static Map<String, SetCommand> set_cmds;

    // register all getters
    static {
        get_cmds = new HashMap<String, GetCommand>();
        set_cmds = new HashMap<String, SetCommand>();

        get_cmds.put(PROPERTY_MODEL, new GetCommand() {
            public String run() {
                return Build.MODEL;
            }
        });
    }


    private PropertyAccessor() {
    }

    /**
     * Register a getter with the accessor
     *
     * @param property The name of the property being registered
     * @param cmd The getter command interface object we're registering for the property
     */
    public static void registerGetter(String property, GetCommand cmd) {
        if (get_cmds.containsKey(property)) {
            throw new RuntimeException("Registering a getter that is already registered");
        }
        get_cmds.put(property, cmd);
    }

    /**
     * Register a setter with the accessor
     *
     * @param property The name of the property being registered.
     * @param cmd The setter command interface object we're registering for the property
     */
    public static void registerSetter(String property, SetCommand cmd) {
        if (set_cmds.containsKey(property)) {
            throw new RuntimeException("Registering a setter that is already registered");
        }
        set_cmds.put(property, cmd);
    }

    /**
     * Invoke a registered getter for a given property
     */
    public static String get(String property) {
        String res = null;

        if (get_cmds.containsKey(property)) {
            res = get_cmds.get(property).run();
        }

        return res;
    }

     public static int set(String property, String val) {
        int res = -1;

        if (set_cmds.containsKey(property)) {
            res =  set_cmds.get(property).run(val);
        }

        return res;
    }
}
