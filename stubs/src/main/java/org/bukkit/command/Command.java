// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;

    protected Command(String name, String usageMessage) {
        this.name = name;
        this.usageMessage = usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Empty here, unlike Bukkit, which offers matching online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }
}
