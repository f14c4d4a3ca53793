/*
 * Writes a YAML configuration to a temporary file in the target's own folder, then moves it over
 * the target in one atomic step, so the target holds either the old contents or the whole new
 * text.
 */
package io.github.quadetec.votersrights;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

final class AtomicYaml {
    static void save(YamlConfiguration yaml, Path target) throws IOException {
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.writeString(temporary, yaml.saveToString());
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone, so this deletes something only
            // when the write or the move failed.
            Files.deleteIfExists(temporary);
        }
    }
}
