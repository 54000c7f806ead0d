// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.event;

/**
 * Handlers run in this order; MONITOR last, to see the outcome.
 */
public enum EventPriority {
    NORMAL,
    MONITOR
}
