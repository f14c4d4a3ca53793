/* Stand-in for Paper's Server, and a console server: it loads the plug-in jar, ticks 20 times a second and takes
   lines: join|leave|op NAME, NAME /command, /command, tab NAME|console /command, stop. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public class Spigot {
        /**
         * Only prints and ends this console loop, unlike Spigot, which shuts the server down in
         * order to restart it.
         */
        public void restart() {
            print("* the server restarts");
            stopped = true;
        }
    }

    private final PrintStream out;
    private final Map<String, Player> known = new HashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final List<World> worlds = List.of(new World(this));
    private final CommandSender console = new CommandSender(this, "console");
    private final HelpMap helpMap = new HelpMap();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Plugin plugin;
    private boolean stopped;

    public Server(PrintStream out, ClassLoader loader, File pluginsFolder) throws Exception {
        this.out = out;
        console.setOp(true);
        plugin = Plugin.load(this, loader, pluginsFolder);
    }

    public static void main(String[] arguments) throws Exception {
        var jar = new URL[] {new File(arguments[0]).toURI().toURL()};
        var server = new Server(System.out, new URLClassLoader(jar, Server.class.getClassLoader()), new File("plugins"));
        var lines = new LinkedBlockingQueue<String>();
        var reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            Thread.sleep(50);
            for (String line; (line = lines.poll()) != null; ) {
                server.type(line);
            }
            server.scheduler.tick();
        }
    }

    public void type(String line) {
        String[] words = (line.startsWith("/") ? "console " + line : line).split(" ", 2);
        try {
            switch (words[0]) {
                case "join" -> {
                    online.add(known.computeIfAbsent(words[1].toLowerCase(Locale.ROOT),
                            key -> new Player(this, words[1])));
                    print("* " + words[1] + " joined");
                }
                case "leave" -> leave((Player) sender(words[1]), "left");
                case "op" -> sender(words[1]).setOp(true);
                case "stop" -> stopped = true;
                case "tab" -> {
                    String[] rest = words[1].split(" /", 2);
                    String[] partial = rest[1].split(" ", -1);
                    List<String> options = executor(partial[0]).onTabComplete(sender(rest[0]),
                            plugin.getCommand(partial[0]), partial[0], Arrays.copyOfRange(partial, 1, partial.length));
                    print("[completions] " + String.join(", ", options == null ? List.of() : options));
                }
                default -> dispatchCommand(sender(words[0]), words[1].substring(1));
            }
        } catch (RuntimeException exception) {
            print("! " + exception);
        }
    }

    private CommandSender sender(String name) {
        CommandSender sender = name.equals("console") ? console : getPlayerExact(name);
        if (sender == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return sender;
    }

    public void leave(Player player, String how) {
        online.remove(player);
        print("* " + player.getName() + " " + how);
    }

    public void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    public List<Player> getOnlinePlayers() {
        // A snapshot copy, unlike Bukkit, which returns an unmodifiable view of the online
        // players.
        return List.copyOf(online);
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public HelpMap getHelpMap() {
        return helpMap;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /**
     * Always returns true, unlike Bukkit, which returns false for an unknown command. A command
     * the plug-in does not own is only printed, never run.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String rest = commandLine.substring(words[0].length()).strip();
        HelpTopic topic = helpMap.get(rest.toLowerCase(Locale.ROOT));
        if (words[0].equalsIgnoreCase("help")) {
            sender.sendMessage(Component.text(topic != null && topic.canSee(sender)
                    ? topic.getFullText(sender) : "No help for " + rest));
        } else if (plugin.getCommand(words[0]) == null) {
            print("* " + sender.getName() + " runs /" + commandLine);
        } else {
            executor(words[0]).onCommand(sender, plugin.getCommand(words[0]), words[0],
                    Arrays.copyOfRange(words, 1, words.length));
        }
        return true;
    }

    private TabExecutor executor(String label) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " is disabled");
        }
        return plugin.getCommand(label).executor(plugin);
    }
}
