// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    ENTITY_PLAYER_LEVELUP
}
