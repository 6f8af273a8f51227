// Stand-in for the server API (org.bukkit.entity): an invisible click box.
package org.bukkit.entity;

public interface Interaction extends Entity {

    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean response);
}
