/*
 * Validates a configuration section once, in the constructor, and then answers the plug-in's
 * questions about it. The constructor checks the four numbers against their ranges, every flag,
 * both player lists, the difficulty list and each custom action. At the first bad value it throws
 * an IllegalArgumentException whose message can be shown to a player or an admin. Queries such as
 * allowed, mayVote, number and allowedDifficulty read the section again on each call. Only the
 * custom action command lists are collected once.
 */
package io.github.quadetec.votersrights;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Difficulty;
import org.bukkit.configuration.ConfigurationSection;

final class VotingSettings {
    /**
     * Each of these keys must hold an Integer; the constructor sets the range for each one.
     */
    static final List<String> NUMERIC = List.of(
            "required-percentage", "timeout-minutes", "timeout-protection-minutes", "restart-cooldown-minutes");
    /**
     * The built-in actions; no custom action name may reuse one of them.
     */
    static final List<String> ACTIONS = List.of("restart", "timeout", "difficulty");

    private final ConfigurationSection config;
    /**
     * A TreeMap keeps names sorted, so names() lists the built-in actions first and then the
     * custom ones alphabetically.
     */
    private final Map<String, List<String>> customActions = new TreeMap<>();

    VotingSettings(ConfigurationSection config) {
        this.config = config;
        for (String key : NUMERIC) {
            // The ranges are 1 to 100 for required-percentage, 1 and up for timeout-minutes, and 0
            // and up for the other two. For example, a required-percentage of 0 fails with 'must
            // be a whole number from 1 to 100.'
            int minimum = key.equals("required-percentage") || key.equals("timeout-minutes") ? 1 : 0;
            int maximum = key.equals("required-percentage") ? 100 : Integer.MAX_VALUE;
            // A missing key, a decimal or quoted text fails here, as well as an out-of-range
            // number.
            if (!(config.get(key) instanceof Integer value) || value < minimum || value > maximum) {
                throw new IllegalArgumentException(key + " must be a whole number from " + minimum
                        + (maximum == 100 ? " to 100." : " up."));
            }
        }
        // The result is not kept; each call only proves that the key holds a boolean.
        flag("whitelist-enabled");
        ACTIONS.forEach(action -> flag("actions." + action));
        players("whitelist");
        players("blacklist");
        // Each entry must name a Difficulty constant, in any letter case.
        strings("allowed-difficulties").forEach(VotingSettings::difficulty);
        // custom-actions must exist as a section, even when it is empty.
        ConfigurationSection custom = config.getConfigurationSection("custom-actions");
        if (custom == null) {
            throw new IllegalArgumentException("custom-actions must be a section.");
        }
        for (String name : custom.getKeys(false)) {
            validateCustomName(name);
            flag("custom-actions." + name + ".enabled");
            List<String> commands = strings("custom-actions." + name + ".commands");
            commands.forEach(VotingSettings::validateCommand);
            customActions.put(name, commands);
        }
    }

    static void validateCustomName(String name) {
        // Names must be lower case because actionName lower-cases input before it looks one up.
        // yes and no are refused because onCommand reads those words as ballots.
        if (!name.matches("[a-z0-9_-]+") || ACTIONS.contains(name) || name.equals("yes") || name.equals("no")) {
            throw new IllegalArgumentException(
                    "Custom action names use a-z, 0-9, - and _, and are no action, yes or no.");
        }
    }

    static void validateCommand(String command) {
        if (command.isBlank()) {
            throw new IllegalArgumentException("The console command must not be blank.");
        }
    }

    private boolean flag(String key) {
        if (!(config.get(key) instanceof Boolean value)) {
            throw new IllegalArgumentException(key + " must be true or false.");
        }
        return value;
    }

    private List<String> strings(String key) {
        // An explicit list is required here, because getStringList on its own would turn a missing
        // key into an empty list.
        if (!(config.get(key) instanceof List)) {
            throw new IllegalArgumentException(key + " must be a list.");
        }
        return config.getStringList(key);
    }

    private List<UUID> players(String key) {
        try {
            // A key that is not a list and a malformed entry both end up as the 'holds an invalid
            // UUID' message.
            return strings(key).stream().map(UUID::fromString).toList();
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(key + " holds an invalid UUID.");
        }
    }

    private static Difficulty difficulty(String name) {
        try {
            // Upper-casing with Locale.ROOT maps 'hard' and 'Hard' to HARD whatever the server's
            // locale is.
            return Difficulty.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown difficulty " + name + ". Use peaceful, easy, normal or hard.");
        }
    }

    String actionName(String input) {
        // Lower-casing lets '/vote Restart' match. start compares and stores the lower-cased name.
        String name = input.toLowerCase(Locale.ROOT);
        if (!ACTIONS.contains(name) && !customActions.containsKey(name)) {
            throw new IllegalArgumentException("Unknown action " + name + ". Use " + String.join(", ", names()) + ".");
        }
        return name;
    }

    List<String> names() {
        var names = new ArrayList<>(ACTIONS);
        names.addAll(customActions.keySet());
        return names;
    }

    Map<String, List<String>> customActions() {
        return customActions;
    }

    int number(String key) {
        // The constructor checked that each NUMERIC key holds an Integer within its range.
        return (Integer) config.get(key);
    }

    boolean allowed(String action) {
        // A built-in name reads actions.<name>, and any other name reads
        // custom-actions.<name>.enabled; for example, 'day' reads custom-actions.day.enabled.
        return flag(ACTIONS.contains(action) ? "actions." + action : "custom-actions." + action + ".enabled");
    }

    Difficulty allowedDifficulty(String name) {
        Difficulty difficulty = difficulty(name);
        // The name must also appear in allowed-difficulties, compared ignoring case. With easy and
        // hard listed, normal is refused.
        if (strings("allowed-difficulties").stream().noneMatch(difficulty.name()::equalsIgnoreCase)) {
            throw new IllegalArgumentException("Voting for " + name.toLowerCase(Locale.ROOT) + " is not allowed.");
        }
        return difficulty;
    }

    boolean mayVote(UUID player) {
        // The blacklist wins over the whitelist, and the whitelist counts only while
        // whitelist-enabled is true. Both lists are parsed again on every call.
        return !players("blacklist").contains(player)
                && (!flag("whitelist-enabled") || players("whitelist").contains(player));
    }
}
