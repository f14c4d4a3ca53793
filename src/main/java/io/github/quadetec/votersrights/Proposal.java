/*
 * Holds a proposed vote action with an optional target player or difficulty. description appends
 * the target name if present, otherwise the lowercased difficulty, giving for example difficulty
 * hard.
 */
package io.github.quadetec.votersrights;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Difficulty;

record Proposal(String action, UUID target, String targetName, Difficulty difficulty) {
    String description() {
        return action + (targetName != null ? " " + targetName
                : difficulty != null ? " " + difficulty.name().toLowerCase(Locale.ROOT) : "");
    }
}
