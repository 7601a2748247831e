// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method taking one event; ignoreCancelled skips events already cancelled. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    boolean ignoreCancelled() default false;
    EventPriority priority() default EventPriority.NORMAL;
}
