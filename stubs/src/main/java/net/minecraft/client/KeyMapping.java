// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    boolean isDown;
    private int clickCount;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private KeyModifier defaultModifier = KeyModifier.NONE;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key.m_84868_(), key.m_84873_(), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
            int keyCode, String category) {
        this(name, type, keyCode, category);
        this.keyConflictContext = context;
        this.keyModifier = modifier;
        this.defaultModifier = modifier;
    }

    /** A key press or release as the player makes it: every mapping bound to the key follows it. */
    public static void m_90837_(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.m_7249_(held);
        }
    }

    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.m_90866_();
        }
    }

    public boolean m_90857_() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        // Counts a click on each press; Minecraft's setDown only stores the state, and clicks come
        // from the static click method.
        if (down && !isDown) {
            clickCount++;
        }
        this.isDown = down;
    }

    /** Presses and releases the key once, as a tap does. */
    public void press() {
        m_7249_(true);
        m_7249_(false);
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void m_90866_() {
        clickCount = 0;
        m_7249_(false);
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }

    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    public boolean m_90862_() {
        return key.m_84873_() == -1;
    }

    public boolean m_90864_() {
        // Checks the key only; Forge's version also needs the modifier to equal its default.
        return key.equals(defaultKey);
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public KeyModifier getDefaultKeyModifier() {
        return defaultModifier;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    public void setKeyConflictContext(IKeyConflictContext context) {
        this.keyConflictContext = context;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        m_90848_(key);
        m_90854_();
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key.equals(this.key) && keyConflictContext.isActive() && keyModifier.isActive(keyConflictContext);
    }

    public Component m_90863_() {
        int code = key.m_84873_();
        // Ignores the key modifier, which Forge's version puts before the key's name.
        if (key.m_84868_() == InputConstants.Type.KEYSYM && (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9')) {
            return Component.m_237113_(String.valueOf((char) code));
        }
        return Component.m_237115_(key.m_84874_());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Compares raw strings; Minecraft compares translated names and orders categories by when
        // they were first registered.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
