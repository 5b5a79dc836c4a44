// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants (not the real class).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final int f_166366_ = -1;
    private static final Set<Integer> HELD_KEYS = new HashSet<>();

    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    /**
     * Ignores the window and reads HELD_KEYS, which only setKeyHeld fills; Minecraft's version
     * asks GLFW for the key state.
     */
    public static boolean m_84830_(long window, int key) {
        return HELD_KEYS.contains(key);
    }

    public static void setKeyHeld(int key, boolean held) {
        if (held) {
            HELD_KEYS.add(key);
        } else {
            HELD_KEYS.remove(key);
        }
    }

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /**
     * Looks only at codes -1 to 349 of each type, so a name for any other code is never found.
     */
    public static Key m_84851_(String name) {
        for (Type type : Type.values()) {
            for (int code = -1; code < 350; code++) {
                type.m_84895_(code);
            }
            Key key = type.keys.values().stream().filter(k -> k.m_84874_().equals(name)).findFirst().orElse(null);
            if (key != null) {
                return key;
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + keyName(this, v), this, v));
        }

        /**
         * Names only letters, digits, F1 to F25 and a few keys; other codes fall back to their
         * number, so 96 gives key.keyboard.96.
         */
        private static String keyName(Type type, int value) {
            if (value < 0) {
                return "unknown";
            }
            if (type == MOUSE) {
                return value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1);
            }
            if (type == KEYSYM) {
                if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') {
                    return String.valueOf((char) Character.toLowerCase(value));
                }
                if (value >= 290 && value <= 314) {
                    return "f" + (value - 289);
                }
                switch (value) {
                    case 32: return "space";
                    case 256: return "escape";
                    case 257: return "enter";
                    case 258: return "tab";
                    case 259: return "backspace";
                    case 261: return "delete";
                    case 262: return "right";
                    case 263: return "left";
                    case 264: return "down";
                    case 265: return "up";
                    case 340: return "left.shift";
                    case 341: return "left.control";
                    case 342: return "left.alt";
                    case 344: return "right.shift";
                    case 345: return "right.control";
                    case 346: return "right.alt";
                    default: break;
                }
            }
            return String.valueOf(value);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
