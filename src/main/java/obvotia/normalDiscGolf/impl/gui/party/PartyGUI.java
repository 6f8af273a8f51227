package obvotia.normalDiscGolf.impl.gui.party;

import obvotia.normalDiscGolf.impl.gui.InventoryGUI;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

/**
 * Visual shell for the party screen.
 */
public class PartyGUI extends InventoryGUI {
    /**
     * Applies only the party menu skin; no buttons are added here.
     */
    public PartyGUI() {
        super(MenuSkin.PARTY);
    }
}
