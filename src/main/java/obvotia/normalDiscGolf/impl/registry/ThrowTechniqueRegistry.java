/*
 * Registers the backhand and forehand techniques under their own ids and then freezes. After that,
 * any register, unregister or clearEntries call throws UnsupportedOperationException.
 */
package obvotia.normalDiscGolf.impl.registry;

import obvotia.normalDiscGolf.impl.technique.ThrowTechnique;
import obvotia.normalDiscGolf.impl.technique.type.BackhandTechnique;
import obvotia.normalDiscGolf.impl.technique.type.ForehandTechnique;

public class ThrowTechniqueRegistry extends GameRegistry<String, ThrowTechnique>{
    public ThrowTechniqueRegistry(){
        registerDefaults();
        freeze();
    }

    private void registerDefaults(){
        BackhandTechnique backhandTechnique = new BackhandTechnique();
        ForehandTechnique forehandTechnique = new ForehandTechnique();
        // If both ids were equal, the second registration would replace the first.
        register(backhandTechnique.getId(), backhandTechnique);
        register(forehandTechnique.getId(), forehandTechnique);
    }
}
