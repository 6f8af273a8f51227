// Stand-in for the server API (org.bukkit): chat colour codes. Each constant prints as its
// section-sign code, e.g. GOLD + "Hi" gives "§6Hi".
package org.bukkit;

public enum ChatColor {
    /**
     * Only a few of Bukkit's codes; BLACK, ITALIC, RESET and others are absent.
     */
    DARK_GRAY('8'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'),
    YELLOW('e'), WHITE('f'), BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /** Removes every colour and format code; null stays null. */
    public static String stripColor(String input) {
        return net.md_5.bungee.api.ChatColor.stripColor(input);
    }

    /** Turns altColorChar + code (e.g. "&6") into the section-sign form the client reads. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }
}
