/*
 * Drives the plug-in end to end through the console Server: each test types the lines a person
 * would type and searches the printed output. Every test gets its own temporary folder. The server
 * is created on the first type call. restart edits a saved file and drops the server, so the next
 * type call builds a new one that reads the edit. The last test calls Vote directly.
 */
package io.github.quadetec.votersrights;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
    /**
     * JUnit gives each test an empty folder, so config.yml and state.yml start afresh in every
     * test.
     */
    @TempDir
    Path folder;
    /**
     * Collects everything the server prints; type returns it and then clears it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * The first call in a test also returns what was printed while the server and plug-in were
     * loading. Calling with no lines only collects what was printed since the last call.
     */
    private String type(String... lines) throws Exception {
        if (server == null) {
            server = new Server(new PrintStream(out), getClass().getClassLoader(), folder.toFile());
        }
        for (String line : lines) {
            server.type(line);
        }
        String printed = out.toString();
        out.reset();
        return printed;
    }

    private static void expect(String output, String text) {
        assertTrue(output.contains(text), output);
    }

    /**
     * 20 scheduler ticks match the 20-tick period of the plug-in's timer.
     */
    private String tick() throws Exception {
        for (int tick = 0; tick < 20; tick++) {
            server.getScheduler().tick();
        }
        return type();
    }

    /**
     * Replaces the first match in a file under VotersRights/ and builds a new server, which reads
     * the edited file. It returns the start-up output, where the tests look for load errors.
     */
    private String restart(String name, String regex, String replacement) throws Exception {
        Path file = folder.resolve("VotersRights/" + name);
        Files.writeString(file, Files.readString(file).replaceFirst(regex, replacement));
        server = null;
        return type();
    }

    @Test
    void startWritesTheDefaultsAndRefusesABrokenConfig() throws Exception {
        expect(type("/votersrights show"), "required-percentage: 50");
        // 0 is below the minimum of 1, so enabling fails with the range message.
        expect(restart("config.yml", "50", "0"), "required-percentage must be a whole number from 1");
    }

    @Test
    void setSavesValidValuesOnlyAndReloadReadsThem() throws Exception {
        expect(type("/votersrights set required-percentage abc"), "whole number");
        // timeout-minutes 0 is refused, so after reload the stored 75 shows while timeout-minutes
        // stays 10.
        type("/votersrights set required-percentage 75", "/votersrights set timeout-minutes 0", "/votersrights reload");
        expect(type("/votersrights show"), "required-percentage: 75\ntimeout-minutes: 10");
    }

    @Test
    void allowAndDifficultiesLimitTheVotes() throws Exception {
        type("join alice", "/votersrights allow timeout false", "/votersrights difficulties easy hard");
        expect(type("alice /vote timeout alice"), "Voting on timeout is turned off.");
        expect(type("alice /vote difficulty normal"), "Voting for normal is not allowed.");
    }

    @Test
    void listsTakeNamesAndUuidsAndDecideWhoMayVote() throws Exception {
        // A UUID that no player has, added as text to check raw UUID entries.
        String id = new UUID(0, 1).toString();
        type("join alice", "join bob", "/votersrights whitelist add alice", "/votersrights whitelist add " + id);
        expect(type("/votersrights whitelist remove alice", "/votersrights whitelist"), "[" + id + "]");
        // bob leaves before he is blacklisted, so he is added while offline.
        type("leave bob", "/votersrights blacklist add bob", "join bob");
        expect(type("bob /vote restart"), "You may not vote on this server.");
        // With the whitelist on and alice removed from it at the step above, alice is refused as
        // well.
        type("/votersrights set whitelist-enabled true");
        expect(type("alice /vote restart"), "You may not vote on this server.");
    }

    @Test
    void aPassedCustomActionRunsItsCommands() throws Exception {
        type("join alice", "/votersrights action add day time set day", "/votersrights action add day weather clear");
        // alice is the only player, so her own yes passes the vote at once and both lines run in
        // the order they were added.
        expect(type("alice /vote day"), "* console runs /time set day\n* console runs /weather clear");
        expect(type("/votersrights action remove day", "alice /vote day"), "Unknown action day.");
    }

    @Test
    void onlyAdminsUseAndCompleteTheCommand() throws Exception {
        type("join alice", "join bob", "op alice");
        // alice is an operator and gets completions for the partial key 't'; bob, who is not, gets
        // an empty list.
        expect(type("tab alice /votersrights set t"), "] timeout-minutes, timeout-protection-minutes\n");
        expect(type("tab bob /votersrights "), "[completions] \n");
        expect(type("bob /votersrights show"), "You do not have permission");
    }

    @Test
    void helpShowsAdminTextToAdminsOnly() throws Exception {
        type("join bob");
        expect(type("/help VotersRights"), "/votersrights show");
        assertFalse(type("bob /help VotersRights").contains("/votersrights"));
        // One second of ticks sends bob the guide links.
        expect(tick(), "[to bob] VotersRights: [Full guide on GitHub] [Report an issue]");
    }

    @Test
    void aPassedDifficultyVoteChangesTheWorld() throws Exception {
        type("join alice", "join bob", "join carol");
        // At the default 50 percent of three eligible players, 2 votes are needed. The starter's
        // yes is already counted, and 60 s remain.
        expect(type("alice /vote difficulty hard", "alice /vote"), "1 yes, 0 no, 2 of 3 needed, 60 s");
        expect(type("alice /vote yes"), "You have already voted.");
        // bob's yes is the second of the 2 needed, so the vote passes on his command.
        expect(type("bob /vote yes"), "passed.\n* the world's difficulty is now HARD");
        expect(type("bob /vote yes"), "No vote is running.");
    }

    @Test
    void aPassedTimeoutKeepsThePlayerOutAndIsStored() throws Exception {
        // With two players at 50 percent, alice's yes alone reaches the 1 vote needed, so the
        // timeout passes at once.
        expect(type("join alice", "join bob", "alice /vote timeout bob"), "[to bob] bob will be timed out");
        // Rewriting starts-at to 1 moves the stored timeout's start into the past, so the next
        // tick kicks bob.
        restart("state.yml", "starts-at: \\d+", "starts-at: 1");
        expect(type("join alice", "join bob", "alice /vote timeout bob"), "bob is protected for now.");
        expect(tick(), "* bob was kicked: Timed out for");
        // An ends-at of 1 makes the stored timeout invalid, so loading state.yml fails.
        expect(restart("state.yml", "ends-at: \\d+", "ends-at: 1"), "Invalid timeout for");
    }

    @Test
    void aPassedRestartRestartsThenWaitsForTheCooldown() throws Exception {
        type("join alice", "alice /vote restart");
        expect(tick(), "The server restarts in 30 s.");
        // A restart-at of 1 is long past, so the next tick restarts at once.
        restart("state.yml", "restart-at: \\d+", "restart-at: 1");
        expect(tick(), "* the server restarts");
        // Dropping the server makes the next type call start again, and the cooldown kept in
        // state.yml refuses the new restart vote.
        server = null;
        expect(type("join alice", "alice /vote restart"), "Restart votes wait for the cooldown.");
    }

    @Test
    void voteRefusesIneligibleAndLateBallots() {
        UUID voter = new UUID(0, 1);
        // One eligible voter, 100 percent, started at time 0.
        var vote = new Vote(Set.of(voter), 100, 0);
        assertThrows(IllegalArgumentException.class, () -> vote.cast(new UUID(0, 2), true, 1));
        // A ballot at exactly DURATION_MILLIS after the start counts as late.
        assertThrows(IllegalArgumentException.class, () -> vote.cast(voter, true, Vote.DURATION_MILLIS));
    }
}
