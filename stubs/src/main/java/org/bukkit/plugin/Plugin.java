/* Stand-in for Paper's Plugin and JavaPlugin; load does what Paper's plug-in loader does. */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class Plugin implements TabExecutor {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private PluginMeta meta;
    private String name;
    private File dataFolder;
    private boolean enabled;

    public static Plugin load(Server server, ClassLoader loader, File pluginsFolder) throws Exception {
        var description = new YamlConfiguration();
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
        var plugin = (Plugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        plugin.server = server;
        plugin.name = description.getString("name");
        plugin.meta = new PluginMeta(description.getString("description"));
        plugin.dataFolder = new File(pluginsFolder, plugin.getName());
        description.getConfigurationSection("commands").getKeys(false)
                .forEach(name -> plugin.commands.put(name, new Command()));
        plugin.enabled = true;
        // This stub catches only RuntimeException, while Paper catches any Throwable from onEnable
        // and disables the plugin.
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.enabled = false;
            server.print("[SEVERE] Could not enable " + plugin.getName() + ": " + exception.getMessage());
        }
        return plugin;
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        return null;
    }

    public String getName() {
        return name;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public Server getServer() {
        return server;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * This stub matches exact command names only, while Paper also finds aliases and ignores case.
     */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        dataFolder.mkdirs();
        try (InputStream stream = getResource("config.yml")) {
            Files.copy(stream, new File(dataFolder, "config.yml").toPath());
        } catch (IOException alreadyThere) {
            // Paper keeps an existing config.yml too.
        }
    }
}
