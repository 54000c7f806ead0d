// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No handler can refuse this login, unlike Bukkit's disallow().
 */
public class PlayerLoginEvent extends PlayerEvent {
    public PlayerLoginEvent(Player who) {
        super(who);
    }
}
