/*
 * Runs the admin form of the voting command and its tab completion. After a permission check, show
 * and reload act at once. Every other operation edits candidate, taken from configurationCopy, and
 * hands it to applyConfiguration only if the whole edit finished without throwing. Usage mistakes
 * travel as IllegalArgumentException and reach the sender as its message. IOException or
 * InvalidConfigurationException is logged and reported to the sender instead. Tab completion
 * suggests options for each argument position and filters them by the typed prefix.
 */
package io.github.quadetec.votersrights;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class AdminCommands implements TabExecutor {
    /**
     * These names appear in the usage text and are offered as first-argument completions; show and
     * reload are handled before the switch, the rest inside it.
     */
    private static final List<String> OPERATIONS = List.of(
            "show", "set", "allow", "difficulties", "whitelist", "blacklist", "action", "reload");
    private final VotersRightsPlugin plugin;

    AdminCommands(VotersRightsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // A sender without permission still gets true, so the server prints no usage text on top
        // of the message.
        if (!sender.hasPermission("votersrights.admin")) {
            VotersRightsPlugin.tell(sender, "You do not have permission to manage votes.");
            return true;
        }

        try {
            // No arguments at all behaves like show and dumps the full settings as YAML.
            if (arguments.length == 0 || arguments[0].equalsIgnoreCase("show")) {
                VotersRightsPlugin.tell(sender, "Voting settings:\n" + plugin.configurationCopy().saveToString());
                return true;
            }
            if (arguments[0].equalsIgnoreCase("reload")) {
                // Extra words after reload are refused rather than ignored.
                if (arguments.length != 1) {
                    throw new IllegalArgumentException("Use /votersrights reload.");
                }
                plugin.reloadVotingConfiguration();
                VotersRightsPlugin.tell(sender, "Configuration reloaded. Any active vote was cancelled.");
                return true;
            }

            // Edits go to candidate, and applyConfiguration is called only after the switch
            // completes without an exception.
            var candidate = plugin.configurationCopy();
            switch (arguments[0].toLowerCase(Locale.ROOT)) {
                case "set" -> {
                    if (arguments.length != 3) {
                        throw new IllegalArgumentException("Use /votersrights set <setting> <value>.");
                    }
                    String key = arguments[1].toLowerCase(Locale.ROOT);
                    // Keys are lowercased before the NUMERIC lookup and are stored under that
                    // lowercased form.
                    if (VotingSettings.NUMERIC.contains(key)) {
                        try {
                            // Values such as 1.5, or numbers beyond int range, throw
                            // NumberFormatException and surface as the message below.
                            candidate.set(key, Integer.parseInt(arguments[2]));
                        } catch (NumberFormatException exception) {
                            throw new IllegalArgumentException("The value must be a whole number.");
                        }
                    } else if (key.equals("whitelist-enabled")) {
                        candidate.set(key, booleanValue(arguments[2]));
                    } else {
                        throw new IllegalArgumentException("Unknown setting. Use /votersrights show or tab completion.");
                    }
                }
                case "allow" -> {
                    if (arguments.length != 3) {
                        throw new IllegalArgumentException("Use /votersrights allow <action> <true|false>.");
                    }
                    // A name found in ACTIONS maps to a flag under actions. Any other name is
                    // treated as a custom action and sets its enabled flag; for example, foo
                    // writes custom-actions.foo.enabled.
                    String action = plugin.settings().actionName(arguments[1]);
                    String key = VotingSettings.ACTIONS.contains(action)
                            ? "actions." + action
                            : "custom-actions." + action + ".enabled";
                    candidate.set(key, booleanValue(arguments[2]));
                }
                case "difficulties" -> {
                    if (arguments.length < 2) {
                        throw new IllegalArgumentException("Use /votersrights difficulties easy normal hard.");
                    }
                    // Every argument after the operation is uppercased, and the list replaces
                    // allowed-difficulties as a whole; for example, difficulties easy hard stores
                    // [EASY, HARD].
                    candidate.set("allowed-difficulties", Arrays.stream(arguments)
                            .skip(1).map(value -> value.toUpperCase(Locale.ROOT)).toList());
                }
                case "whitelist", "blacklist" -> {
                    String key = arguments[0].toLowerCase(Locale.ROOT);
                    // With no further arguments the list is only displayed, and the method returns
                    // before anything is saved.
                    if (arguments.length == 1) {
                        VotersRightsPlugin.tell(sender, key + ": " + candidate.getStringList(key));
                        return true;
                    }
                    if (arguments.length != 3 || (!arguments[1].equalsIgnoreCase("add")
                            && !arguments[1].equalsIgnoreCase("remove"))) {
                        throw new IllegalArgumentException("Use /votersrights " + key + " <add|remove> <player|UUID>.");
                    }
                    UUID id = playerId(arguments[2]);
                    // Removing first keeps the list free of duplicates. Adding an already listed
                    // UUID leaves one copy at the end, and removing an absent one changes nothing.
                    var values = new ArrayList<>(candidate.getStringList(key));
                    values.remove(id.toString());
                    if (arguments[1].equalsIgnoreCase("add")) {
                        values.add(id.toString());
                    }
                    candidate.set(key, values);
                }
                case "action" -> editAction(candidate, arguments);
                default -> throw new IllegalArgumentException(
                        "Use /votersrights " + String.join("|", OPERATIONS) + ".");
            }

            plugin.applyConfiguration(candidate, true);
            VotersRightsPlugin.tell(sender, "Saved and applied. Any active vote was cancelled; " +
                    "passed actions keep their warnings.");
        } catch (IllegalArgumentException exception) {
            VotersRightsPlugin.tell(sender, exception.getMessage());
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not load or save voting settings; active settings unchanged.", exception);
            VotersRightsPlugin.tell(sender, "Could not load/save settings. Active settings are unchanged; " +
                    "check the server log.");
        }
        return true;
    }

    /**
     * Adds a console command to a custom action in config, or removes the action. The name is
     * lowercased and validated before either branch. Remove needs exactly three arguments and an
     * existing entry; add needs at least one command word.
     */
    private void editAction(YamlConfiguration config, String[] arguments) {
        if (arguments.length < 3) {
            throw new IllegalArgumentException("Use /votersrights action add <name> <fixed console command...> " +
                    "or action remove <name>.");
        }
        String name = arguments[2].toLowerCase(Locale.ROOT);
        VotingSettings.validateCustomName(name);
        String path = "custom-actions." + name;
        if (arguments[1].equalsIgnoreCase("remove") && arguments.length == 3) {
            if (!config.contains(path)) {
                throw new IllegalArgumentException("No custom action named " + name + ".");
            }
            config.set(path, null);
        } else if (arguments[1].equalsIgnoreCase("add") && arguments.length >= 4) {
            // Words after the name are rejoined with single spaces, so action add Reset say hi
            // stores the command say hi under custom-actions.reset.
            String consoleCommand = String.join(" ", Arrays.copyOfRange(arguments, 3, arguments.length));
            VotingSettings.validateCommand(consoleCommand);
            // Commands accumulate: each add appends to the existing list instead of replacing it.
            var commands = new ArrayList<>(config.getStringList(path + ".commands"));
            commands.add(consoleCommand);
            config.set(path + ".commands", commands);
            // An existing enabled value, even false, is kept; only an action with no enabled value
            // is switched on.
            if (!config.contains(path + ".enabled")) {
                config.set(path + ".enabled", true);
            }
        } else {
            throw new IllegalArgumentException(
                    "Use action add <name> <command...> or action remove <name>.");
        }
    }

    /**
     * Tries the input as a UUID string, then as an exact online name, then as a name in the
     * server's offline-player cache, and throws if none matches.
     */
    private UUID playerId(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
        }
        Player onlinePlayer = plugin.getServer().getPlayerExact(input);
        if (onlinePlayer != null) {
            return onlinePlayer.getUniqueId();
        }
        OfflinePlayer cached = plugin.getServer().getOfflinePlayerIfCached(input);
        if (cached != null) {
            return cached.getUniqueId();
        }
        throw new IllegalArgumentException("Player not known locally. Use an online/cached name or their UUID.");
    }

    /**
     * Only true or false, in any case, is accepted; Boolean.parseBoolean alone would turn a typo
     * such as yes into false.
     */
    private static boolean booleanValue(String input) {
        if (!input.equalsIgnoreCase("true") && !input.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("The value must be true or false.");
        }
        return Boolean.parseBoolean(input);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        // Senders without the permission get no suggestions, matching the check in onCommand.
        if (!sender.hasPermission("votersrights.admin") || arguments.length == 0) {
            return List.of();
        }

        List<String> options = List.of();
        if (arguments.length == 1) {
            options = OPERATIONS;
        } else if (arguments.length == 2) {
            options = switch (arguments[0].toLowerCase(Locale.ROOT)) {
                case "set" -> {
                    // A mutable copy is needed because whitelist-enabled is appended to the
                    // numeric keys.
                    var keys = new ArrayList<>(VotingSettings.NUMERIC);
                    keys.add("whitelist-enabled");
                    yield keys;
                }
                case "allow" -> plugin.settings().names();
                case "difficulties" -> List.of("peaceful", "easy", "normal", "hard");
                case "whitelist", "blacklist" -> List.of("add", "remove");
                case "action" -> List.of("add", "remove");
                default -> List.of();
            };
        } else if (arguments.length == 3) {
            // Third-argument suggestions depend on the first two: true and false for allow and for
            // set whitelist-enabled, sorted custom action names for action remove, and online
            // player names for the list operations.
            if (arguments[0].equalsIgnoreCase("allow") || (arguments[0].equalsIgnoreCase("set")
                    && arguments[1].equalsIgnoreCase("whitelist-enabled"))) {
                options = List.of("true", "false");
            } else if (arguments[0].equalsIgnoreCase("action") && arguments[1].equalsIgnoreCase("remove")) {
                options = plugin.settings().customActions().keySet().stream().sorted().toList();
            } else if (arguments[0].equalsIgnoreCase("whitelist") || arguments[0].equalsIgnoreCase("blacklist")) {
                // A player sender is offered only players they can see, while the console gets
                // every online player.
                options = plugin.getServer().getOnlinePlayers().stream()
                        .filter(other -> !(sender instanceof Player player) || player.canSee(other))
                        .map(Player::getName).sorted().toList();
            }
        }

        // The last argument is the prefix, so an empty word keeps every option; matching ignores
        // case.
        String prefix = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
