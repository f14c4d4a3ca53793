/*
 * Tallies one timed yes/no vote among an electorate fixed at creation. Ballots are accepted only
 * before the deadline, only from electorate members and only once each. The vote passes when yes
 * ballots reach the rounded-up required count.
 */
package io.github.quadetec.votersrights;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Vote {
    static final long DURATION_MILLIS = 60_000L;

    private final Set<UUID> electorate;
    private final Map<UUID, Boolean> ballots = new HashMap<>();
    /**
     * Example: 7 voters at 50 percent gives (350 + 99) / 100 = 4 yes votes needed.
     */
    private final int required;
    private final long deadline;

    Vote(Set<UUID> electorate, int requiredPercentage, long startedAt) {
        if (electorate.isEmpty() || requiredPercentage < 1 || requiredPercentage > 100) {
            throw new IllegalArgumentException("A vote needs voters and a percentage from 1 to 100.");
        }
        this.electorate = Set.copyOf(electorate);
        // Rounds the required share of the electorate up to a whole voter.
        required = (int) (((long) electorate.size() * requiredPercentage + 99L) / 100L);
        deadline = startedAt + DURATION_MILLIS;
    }

    void cast(UUID voter, boolean yes, long now) {
        if (now >= deadline) {
            throw new IllegalArgumentException("The vote has expired.");
        }
        if (!electorate.contains(voter)) {
            throw new IllegalArgumentException("You were not eligible when this vote started.");
        }
        // putIfAbsent keeps the first ballot, so a second attempt cannot change a vote.
        if (ballots.putIfAbsent(voter, yes) != null) {
            throw new IllegalArgumentException("You have already voted.");
        }
    }

    int yes() {
        return (int) ballots.values().stream().filter(Boolean::booleanValue).count();
    }

    int no() {
        return ballots.size() - yes();
    }

    int required() {
        return required;
    }

    int total() {
        return electorate.size();
    }

    boolean passed() {
        return yes() >= required;
    }

    boolean expired(long now) {
        return now >= deadline;
    }

    long secondsRemaining(long now) {
        // Rounds up to whole seconds, so 1500 ms left shows 2; after the deadline the result is
        // clamped to 0.
        return Math.max(0L, (deadline - now + 999L) / 1000L);
    }
}
