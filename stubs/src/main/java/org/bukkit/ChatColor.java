/* Stand-in for Paper's ChatColor. */
package org.bukkit;

public enum ChatColor {
    GOLD('6'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String translateAlternateColorCodes(char alternateCode, String text) {
        // Replaces every such character, unlike Bukkit, which replaces one only when a valid code
        // follows it.
        return text.replace(alternateCode, '\u00a7');
    }
}
