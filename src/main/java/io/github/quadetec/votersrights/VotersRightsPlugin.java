/*
 * Runs player votes on restarts, timeouts, difficulty changes and custom console-command actions,
 * and carries out the ones that pass. onCommand either starts a vote through start or casts or
 * reports a ballot. start checks every precondition before it builds a Proposal and a Vote. After
 * each command, and on each one-second tick, checkVote ends a vote that has passed or expired and
 * applies its action. The fields vote and proposal hold the one running vote, while state, kept in
 * state.yml, holds the restarts and timeouts that outlast it. tick kicks timed-out players and
 * counts down to a scheduled restart, and new configuration is validated into VotingSettings
 * before it replaces the current one.
 */
package io.github.quadetec.votersrights;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VotersRightsPlugin extends JavaPlugin {
    /**
     * settings was validated from this object. configurationCopy returns a separate copy, so edits
     * to the copy do not reach this object until applyConfiguration installs them.
     */
    private YamlConfiguration configuration;
    private VotingSettings settings;
    private ActionState state;
    /**
     * Null when no vote is running, so at most one vote runs at a time. proposal describes the
     * vote started last and stays set after that vote ends.
     */
    private Vote vote;
    private Proposal proposal;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so
        // reloadVotingConfiguration always has a file to read.
        saveDefaultConfig();
        try {
            reloadVotingConfiguration();
            state = new ActionState(new File(getDataFolder(), "state.yml").toPath());
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException exception) {
            // Turning any load or validation failure into an unchecked exception makes enabling
            // fail, instead of leaving settings or state null.
            throw new IllegalStateException("Invalid config.yml or state.yml: " + exception.getMessage(), exception);
        }
        getCommand("votersrights").setExecutor(new AdminCommands(this));
        HelpGuide.register(this, getName());
        // Runs tick once a second: a 20-tick delay and a 20-tick period, at 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this, this::tick, 20L, 20L);
    }

    static void tell(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message));
    }

    private void broadcast(String message) {
        getServer().getOnlinePlayers().forEach(player -> tell(player, message));
    }

    YamlConfiguration configurationCopy() throws InvalidConfigurationException {
        var copy = new YamlConfiguration();
        // Going through text gives a copy that shares no nested maps or lists with the live
        // configuration.
        copy.loadFromString(configuration.saveToString());
        return copy;
    }

    VotingSettings settings() {
        return settings;
    }

    void reloadVotingConfiguration() throws IOException, InvalidConfigurationException {
        var loaded = new YamlConfiguration();
        loaded.load(new File(getDataFolder(), "config.yml"));
        applyConfiguration(loaded, false);
    }

    /**
     * Validation runs first, so an invalid candidate throws IllegalArgumentException before
     * anything is saved or replaced. When save is true, a failed write throws IOException and also
     * leaves the current configuration in place. A running vote is dropped without any result
     * being broadcast.
     */
    void applyConfiguration(YamlConfiguration candidate, boolean save) throws IOException {
        var validated = new VotingSettings(candidate);
        if (save) {
            AtomicYaml.save(candidate, new File(getDataFolder(), "config.yml").toPath());
        }
        configuration = candidate;
        settings = validated;
        vote = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // One timestamp serves the whole command, so casting, reporting and checkVote all agree on
        // whether the vote has expired.
        long now = System.currentTimeMillis();
        try {
            check(sender instanceof Player, "Only players can vote.");
            var player = (Player) sender;
            // '/vote yes' or '/vote no' casts a ballot, in any letter case. Any other first word
            // starts a vote, and no words only report the running vote. For example, '/vote YES'
            // votes yes and '/vote Restart' starts a restart vote.
            boolean ballot = arguments.length > 0
                    && (arguments[0].equalsIgnoreCase("yes") || arguments[0].equalsIgnoreCase("no"));
            if (arguments.length > 0 && !ballot) {
                start(player, arguments, now);
            } else {
                check(vote != null, "No vote is running.");
                if (ballot) {
                    vote.cast(player.getUniqueId(), arguments[0].equalsIgnoreCase("yes"), now);
                }
                tell(player, "Vote to " + proposal.description() + ": " + vote.yes() + " yes, " + vote.no() + " no, "
                        + vote.required() + " of " + vote.total() + " needed, "
                        + vote.secondsRemaining(now) + " s left.");
            }
            // Runs after every command, so a vote that reaches its required count ends at once.
            // For example, when the starter is the only eligible player, the starter's own yes
            // passes the vote at once.
            checkVote(now);
        } catch (IllegalArgumentException exception) {
            tell(sender, exception.getMessage());
        }
        return true;
    }

    /**
     * Throws rather than returns, so each refusal ends the command at once; onCommand catches it.
     */
    private static void check(boolean allowed, String refusal) {
        if (!allowed) {
            throw new IllegalArgumentException(refusal);
        }
    }

    /**
     * The order of the checks decides which refusal a player sees first. actionName rejects
     * unknown words before any check runs. Proposal and Vote are built only after every check
     * passes, so a refused start leaves the running vote untouched.
     */
    private void start(Player player, String[] arguments, long now) {
        String action = settings.actionName(arguments[0]);
        boolean timeout = action.equals("timeout");
        boolean targeted = timeout || action.equals("difficulty");
        check(settings.allowed(action), "Voting on " + action + " is turned off.");
        check(settings.mayVote(player.getUniqueId()), "You may not vote on this server.");
        check(vote == null, "A vote is already running.");
        check(!state.pending(now), "Wait until the last passed action has begun.");
        check(!action.equals("restart") || now >= state.restartAvailableAt(), "Restart votes wait for the cooldown.");
        // Timeout and difficulty take exactly one argument after the action, and the others take
        // none. For example, '/vote timeout' alone gives 'Use /vote timeout <player>.'
        check(arguments.length == (targeted ? 2 : 1), "Use /vote " + action
                + (targeted ? timeout ? " <player>." : " <difficulty>." : "."));
        Player target = timeout ? getServer().getPlayerExact(arguments[1]) : null;
        if (timeout) {
            check(target != null, arguments[1] + " is not online.");
            var previous = state.timeouts().get(target.getUniqueId());
            // A player who was timed out before cannot be targeted again until protectedUntil has
            // passed.
            check(previous == null || now >= previous.protectedUntil(), target.getName() + " is protected for now.");
        }
        proposal = new Proposal(action, timeout ? target.getUniqueId() : null, timeout ? target.getName() : null,
                action.equals("difficulty") ? settings.allowedDifficulty(arguments[1]) : null);
        // The eligible voters are fixed here: the online players that mayVote allows. The
        // starter's yes is then counted right away.
        vote = new Vote(getServer().getOnlinePlayers().stream().map(Player::getUniqueId).filter(settings::mayVote)
                .collect(Collectors.toSet()), settings.number("required-percentage"), now);
        vote.cast(player.getUniqueId(), true, now);
        broadcast(player.getName() + " started a vote to " + proposal.description() + ": /vote yes or /vote no.");
    }

    private void checkVote(long now) {
        // Returns while no vote is running or the running one is still open. A passed vote ends
        // here even before its time is up.
        if (vote == null || !vote.passed() && !vote.expired(now)) {
            return;
        }
        boolean passed = vote.passed();
        // Cleared before the action is applied, so the vote is over even when saving state fails
        // below.
        vote = null;
        broadcast("The vote to " + proposal.description() + (passed ? " passed." : " failed."));
        if (!passed) {
            return;
        }
        try {
            switch (proposal.action()) {
                // Schedules the restart 30 s from now; tick carries it out once that time arrives.
                case "restart" -> state.scheduleRestart(now + 30_000L);
                case "timeout" -> {
                    state.timeout(proposal.target(), proposal.targetName(), now,
                            settings.number("timeout-minutes"), settings.number("timeout-protection-minutes"));
                    broadcast(proposal.targetName() + " will be timed out in 30 s.");
                }
                case "difficulty" -> getServer().getWorlds()
                        .forEach(world -> world.setDifficulty(proposal.difficulty()));
                // Any other action is a custom one, and its configured lines run as the console in
                // list order. applyConfiguration ends any running vote, so the action still exists
                // in customActions here.
                default -> settings.customActions().get(proposal.action())
                        .forEach(line -> getServer().dispatchCommand(getServer().getConsoleSender(), line));
            }
        } catch (IOException exception) {
            stateNotSaved(exception);
        }
    }

    private void stateNotSaved(IOException exception) {
        getLogger().log(Level.SEVERE, "Could not save state.yml.", exception);
        broadcast("Could not save state.yml; see the server log.");
    }

    private void tick() {
        long now = System.currentTimeMillis();
        checkVote(now);
        long restartAt = state.restartAt();
        // Whole seconds left, rounded up: 29001 ms gives 30. The value means nothing when
        // restartAt is 0, which marks no scheduled restart, so both branches test for 0 first.
        long seconds = (restartAt - now + 999L) / 1000L;
        if (restartAt != 0 && now >= restartAt) {
            try {
                // The cooldown end is recorded before the restart, so a restart vote after the
                // restart is refused until it passes. The minutes are multiplied by 60_000L as a
                // long. An IOException skips the restart.
                state.beginRestart(now + settings.number("restart-cooldown-minutes") * 60_000L);
                getServer().spigot().restart();
            } catch (IOException exception) {
                stateNotSaved(exception);
            }
        } else if (restartAt != 0 && (seconds % 10 == 0 || seconds <= 5)) {
            broadcast("The server restarts in " + seconds + " s.");
        }
        for (Player player : getServer().getOnlinePlayers()) {
            var timeout = state.timeouts().get(player.getUniqueId());
            if (timeout != null && timeout.active(now)) {
                // Minutes left, rounded up: 60001 ms gives 2. The check repeats on every tick, so
                // a timed-out player who rejoins is kicked again within a second.
                player.kick(Component.text("Timed out for " + (timeout.endsAt() - now + 59_999L) / 60_000L + " min."));
            }
        }
    }
}
