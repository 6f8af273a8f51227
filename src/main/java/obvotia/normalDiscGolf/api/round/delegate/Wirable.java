/*
 * Attaches to a GameRound and plugin with wire, detaches with unwire, and reports isWired.
 */
package obvotia.normalDiscGolf.api.round.delegate;

import obvotia.normalDiscGolf.api.round.GameRound;

import org.bukkit.plugin.Plugin;

public interface Wirable{

    void wire(GameRound round, Plugin plugin);

    void unwire();

    boolean isWired();

}
