package dev.galrafen.lightauth.Command;

import dev.galrafen.lightauth.Manager.DataManager;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Completes the subcommands of /lightauth and registered player names; passwords get nothing.
 */
public class TabComplete implements TabCompleter {

    /**
     * Offered, in this order, as the first argument of /lightauth.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "reload", "info", "playerinfo", "password", "account",
            "unregister", "forcechangepassword", "changepassword", "setspawn", "website", "discord");
    /**
     * The subcommands whose second argument is a player name.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("info", "playerinfo", "password", "account",
            "unregister", "forcechangepassword");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = List.of();
        if (command.getName().equalsIgnoreCase("lightauth")) {
            if (args.length == 1) {
                options = SUBCOMMANDS;
            } else if (args.length == 2 && PLAYER_SUBCOMMANDS.contains(args[0].toLowerCase())) {
                options = DataManager.getAllRegisteredNames();
            }
        } else if (args.length == 1 && !command.getName().equalsIgnoreCase("changepassword")) {
            // Other commands using this completer take a name as their only argument.
            // changepassword is left out because its arguments are passwords.
            options = DataManager.getAllRegisteredNames();
        }

        // Matched case-insensitively on the last argument; an empty last argument keeps every
        // option.
        String typed = args[args.length - 1].toLowerCase();
        return options.stream().filter(option -> option.toLowerCase().startsWith(typed)).collect(Collectors.toList());
    }
}
