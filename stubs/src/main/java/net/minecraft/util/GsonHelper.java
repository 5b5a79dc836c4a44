// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper (not the real class).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /** convertToString */
    public static String m_13805_(JsonElement element, String member) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        // Shows the element itself; Minecraft's message names its type instead.
        throw new JsonSyntaxException("Expected " + member + " to be a string, was " + element);
    }

    /** getAsString(json, member) */
    public static String m_13906_(JsonObject json, String member) {
        if (json.has(member)) {
            return m_13805_(json.get(member), member);
        }
        throw new JsonSyntaxException("Missing " + member + ", expected to find a string");
    }

    /** getAsString(json, member, fallback) */
    public static String m_13851_(JsonObject json, String member, String fallback) {
        return json.has(member) ? m_13805_(json.get(member), member) : fallback;
    }

    /** convertToInt */
    public static int m_13897_(JsonElement element, String member) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt();
        }
        throw new JsonSyntaxException("Expected " + member + " to be an int, was " + element);
    }

    /** getAsInt(json, member, fallback) */
    public static int m_13824_(JsonObject json, String member, int fallback) {
        return json.has(member) ? m_13897_(json.get(member), member) : fallback;
    }
}
