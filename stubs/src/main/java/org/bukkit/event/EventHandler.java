// Stand-in for the server API (not the real Bukkit): marks a listener method for registerEvents.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** A handler with true is skipped for events already cancelled when its turn comes. */
    boolean ignoreCancelled() default false;
}
