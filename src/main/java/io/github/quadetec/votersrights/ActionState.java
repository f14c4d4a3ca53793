/*
 * Persists the pending restart times and per-player timeouts to a YAML file. The constructor reads
 * and validates the file and throws on any malformed entry. Every change goes through save, which
 * writes the complete state and only then replaces the in-memory fields. Timeouts are published as
 * an immutable map through a volatile field, so a map returned by timeouts() is a snapshot that
 * later changes never alter.
 */
package io.github.quadetec.votersrights;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class ActionState {
    /**
     * A timeout is active from startsAt inclusive to endsAt exclusive. On load, protectedUntil is
     * checked to be no earlier than endsAt, and timeout() keeps an entry until protectedUntil has
     * passed.
     */
    record Timeout(String name, long startsAt, long endsAt, long protectedUntil) {
        boolean active(long now) {
            return now >= startsAt && now < endsAt;
        }
    }

    private final Path file;
    private volatile Map<UUID, Timeout> timeouts = Map.of();
    private long restartAt;
    private long restartAvailableAt;

    ActionState(Path file) throws IOException, InvalidConfigurationException {
        this.file = file;
        // With no file yet, both restart times stay 0 and the timeout map stays empty.
        if (!Files.exists(file)) {
            return;
        }

        var yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        restartAt = timestamp(yaml, "restart-at");
        restartAvailableAt = timestamp(yaml, "restart-available-at");

        ConfigurationSection section = yaml.getConfigurationSection("timeouts");
        var loaded = new HashMap<UUID, Timeout>();
        // getConfigurationSection yields null both when the key is absent and when it holds a
        // non-section value, so contains tells the error apart from the empty case.
        if (yaml.contains("timeouts") && section == null) {
            throw new InvalidConfigurationException("timeouts must be a section.");
        }
        if (section != null) {
            for (String key : section.getKeys(false)) {
                final UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException exception) {
                    throw new InvalidConfigurationException("Invalid timeout UUID: " + key, exception);
                }
                String path = "timeouts." + key + ".";
                String name = yaml.getString(path + "name");
                long started = timestamp(yaml, path + "starts-at");
                long ended = timestamp(yaml, path + "ends-at");
                long protectedUntil = timestamp(yaml, path + "protected-until");
                // Rejects a missing or blank name, a timeout that ends at or before its start, and
                // protection that ends before the timeout does.
                if (name == null || name.isBlank() || ended <= started || protectedUntil < ended) {
                    throw new InvalidConfigurationException("Invalid timeout for " + key);
                }
                loaded.put(id, new Timeout(name, started, ended, protectedUntil));
            }
        }
        timeouts = Map.copyOf(loaded);
    }

    Map<UUID, Timeout> timeouts() {
        return timeouts;
    }

    long restartAt() {
        return restartAt;
    }

    long restartAvailableAt() {
        return restartAvailableAt;
    }

    /**
     * A restart counts as pending whenever restartAt is nonzero. A timeout counts only until its
     * startsAt is reached.
     */
    boolean pending(long now) {
        return restartAt != 0 || timeouts.values().stream().anyMatch(timeout -> now < timeout.startsAt());
    }

    void scheduleRestart(long at) throws IOException {
        save(at, restartAvailableAt, timeouts);
    }

    /**
     * Setting restartAt to 0 ends the restart part of pending() while the given availableAt is
     * stored.
     */
    void beginRestart(long availableAt) throws IOException {
        save(0, availableAt, timeouts);
    }

    void timeout(UUID player, String name, long now, int minutes, int protectionMinutes) throws IOException {
        var next = new HashMap<>(timeouts);
        // Entries whose protection has ended are dropped here, and the put below replaces any
        // earlier entry for the same player.
        next.entrySet().removeIf(entry -> now >= entry.getValue().protectedUntil());
        // The timeout starts 30 seconds from now, giving the player a warning period.
        long start = now + 30_000L;
        // Example: now 0 with 5 minutes and 10 protection minutes gives start 30000, end 330000
        // and protectedUntil 930000.
        long end = start + minutes * 60_000L;
        next.put(player, new Timeout(name, start, end, end + protectionMinutes * 60_000L));
        save(restartAt, restartAvailableAt, next);
    }

    private void save(long restart, long available, Map<UUID, Timeout> values) throws IOException {
        var yaml = new YamlConfiguration();
        yaml.set("restart-at", restart);
        yaml.set("restart-available-at", available);
        values.forEach((id, timeout) -> {
            String path = "timeouts." + id + ".";
            yaml.set(path + "name", timeout.name());
            yaml.set(path + "starts-at", timeout.startsAt());
            yaml.set(path + "ends-at", timeout.endsAt());
            yaml.set(path + "protected-until", timeout.protectedUntil());
        });
        // The fields change only after this call returns, so an IOException leaves the in-memory
        // state as it was.
        AtomicYaml.save(yaml, file);
        restartAt = restart;
        restartAvailableAt = available;
        timeouts = Map.copyOf(values);
    }

    private static long timestamp(YamlConfiguration yaml, String path) throws InvalidConfigurationException {
        Object value = yaml.get(path);
        // Only Integer or Long values of 0 or more pass. A missing key, a string or a decimal
        // number is rejected.
        if (!(value instanceof Long) && !(value instanceof Integer) || ((Number) value).longValue() < 0) {
            throw new InvalidConfigurationException(path + " must be a non-negative timestamp.");
        }
        return ((Number) value).longValue();
    }
}
