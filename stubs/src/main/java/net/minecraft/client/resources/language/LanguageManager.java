// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager (not the real class).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    public String m_264236_() {
        return currentCode;
    }

    public void m_264110_(String code) {
        this.currentCode = code;
    }
}
