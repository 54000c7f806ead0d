// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
