/*
 * Describes each plugin menu with its plain title, inventory row count and accent colour. It also
 * holds the glyph characters that draw a textured background inside the title when the resource
 * pack is in use. title builds either the plain text or the glyph-prefixed form. available decides
 * per player which form applies by asking the packed integration, falling back to plain titles on
 * an IOException.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.io.IOException;
import java.util.Locale;

import obvotia.normalDiscGolf.impl.NDGManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public enum MenuSkin {
    ROUNDS("§4§lRound Picker", 3, 0x69d2b1),
    LOBBIES("§4§lCourse Lobbies", 6, 0x7ac9ab),
    CLUBHOUSE("Parkland Clubhouse", 6, 0xc8d284),
    SHOP("Parkland Pro Shop", 6, 0xf4bd62),
    BAG("Your Disc Bag", 6, 0x83c5f0),
    ROUND_BAG("Round Disc Bag", 3, 0x83c5f0),
    PRACTICE("Practice Lanes", 6, 0xa5e49a),
    DECALS("Score Decals", 3, 0xe6abe6),
    GUIDE("Disc Golf Guide", 4, 0x98d6de),
    PARTY("§6Party", 3, 0xe2ab86),
    SCORECARD("Round Scorecard", 6, 0x94dac0),
    SUMMARY("Round Summary", 4, 0xf4c46d),
    LIBRARY("Course Library", 6, 0x8fb9e8),
    COURSE_DETAILS("Course Details", 4, 0x85d4bd),
    FEATURED("Featured Courses", 6, 0xf2b884),
    CHALLENGE("Featured Challenge", 6, 0xddafee),
    SETTINGS("NormalDiscGolf Settings", 6, 0x9db6cf),
    SETUP("NDG Setup Wizard", 4, 0x99d3df),
    BACKUPS("NDG Backups", 4, 0xb5c1dc),
    SHOT_SETUP("Shot Setup", 3, 0x91cef3);

    /**
     * These glyphs are placed before and after the menu's own glyph in textured titles.
     */
    static final char LEFT = '\uE720';
    static final char LABEL = '\uE721';

    private final String title;
    private final int rows;
    private final int accent;

    MenuSkin(String title, int rows, int accent) {
        this.title = title;
        this.rows = rows;
        this.accent = accent;
    }

    /**
     * Chest inventory size, for example 3 rows give 27 slots and 6 give 54.
     */
    public int slots() {
        return rows * 9;
    }

    int rows() {
        return rows;
    }

    int accent() {
        return accent;
    }

    /**
     * Lower-cased constant name, for example SHOT_SETUP gives shot_setup.
     */
    String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    char glyph() {
        // Each constant gets one character counting up from U+E730 by ordinal, so ROUNDS uses
        // U+E730 and SHOT_SETUP, the twentieth, uses U+E743. Reordering or inserting constants
        // shifts the glyphs of every later one.
        return (char) ('\uE730' + ordinal());
    }

    public String title(boolean textured) {
        return title(textured, null);
    }

    public String title(boolean textured, String override) {
        String text = override == null ? title : override;
        if (!textured) {
            return text;
        }
        // Formatting codes in the text are stripped and replaced by bold white, so a textured
        // title drops the colours given in its plain form.
        return "§f" + LEFT + glyph() + LABEL + "§f§l" + ChatColor.stripColor(text);
    }

    public static boolean available(Player player) {
        // An IOException from the packed integration counts as no textured menus, so callers fall
        // back to plain titles.
        try {
            return NDGManager.getInstance().getPacked().texturedMenus(player);
        } catch (IOException unavailable) {
            return false;
        }
    }
}
