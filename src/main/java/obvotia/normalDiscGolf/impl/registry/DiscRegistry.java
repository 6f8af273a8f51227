/*
 * Looks up discs by name ignoring case and hands out a clone, so callers never change the
 * registered entry. For example, "Putter" finds the key "putter". An unknown name throws
 * RuntimeException.
 */
package obvotia.normalDiscGolf.impl.registry;

import obvotia.normalDiscGolf.common.disc.DiscImpl;

public class DiscRegistry extends GameRegistry<String, DiscImpl>{
    public DiscImpl getDiscByName(String discName) throws CloneNotSupportedException {
        for(String s : this.getBackingMap().keySet()) {
            if(s.equalsIgnoreCase(discName)) return this.getBackingMap().get(s).clone();
        }
        throw new RuntimeException("Disc not found! " + discName);
   }
}
