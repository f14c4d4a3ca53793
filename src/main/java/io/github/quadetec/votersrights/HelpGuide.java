/*
 * Provides the plugin's entry in the server help map, built from a help.txt resource in the jar
 * with & colour codes translated. Sections wrapped in admin tags that name a permission are shown
 * only to senders who hold that permission. Players get the filtered text plus a clickable line of
 * links sent by a scheduled task. Other senders get the same links appended as plain text.
 */
package io.github.quadetec.votersrights;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.Plugin;

final class HelpGuide extends HelpTopic {
    static final String REPOSITORY = "https://plugins.example/papermc-plugins";
    /**
     * DOTALL and a lazy body let a block span lines but stop at the first closing tag. Group 1 is
     * the permission and group 2 the body. One line break after each tag is consumed along with
     * it.
     */
    private static final Pattern ADMIN_BLOCK = Pattern.compile(
            "(?s)\\[admin:([^\\]]+)]\\R?(.*?)\\[/admin]\\R?");

    private final Plugin plugin;
    private final String guideUrl;
    private final String text;

    private HelpGuide(Plugin plugin, String pluginFolder, String text) {
        this.plugin = plugin;
        guideUrl = REPOSITORY + "/tree/main/" + pluginFolder;
        this.text = text;
        // name, shortText and fullText are HelpTopic fields, and a plugin without a description
        // gets an empty short text.
        name = plugin.getName();
        shortText = Objects.requireNonNullElse(plugin.getPluginMeta().getDescription(), "");
        fullText = text;
    }

    static HelpGuide register(Plugin plugin, String pluginFolder) {
        var guide = new HelpGuide(plugin, pluginFolder, load(plugin));
        plugin.getServer().getHelpMap().addTopic(guide);
        return guide;
    }

    private static String load(Plugin plugin) {
        try (InputStream stream = plugin.getResource("help.txt")) {
            // A missing resource or a read failure becomes IllegalStateException, so register
            // throws instead of adding an empty topic.
            if (stream == null) {
                throw new IllegalStateException("Missing help.txt in plugin jar");
            }
            String raw = new String(stream.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n").strip();
            return ChatColor.translateAlternateColorCodes('&', raw);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read help.txt", exception);
        }
    }

    String guideUrl() {
        return guideUrl;
    }

    @Override
    public boolean canSee(CommandSender sender) {
        // With no amended permission, the topic is visible to every sender.
        return amendedPermission == null || sender.hasPermission(amendedPermission);
    }

    @Override
    public String getFullText(CommandSender sender) {
        String visible = textFor(sender);
        if (sender instanceof Player player) {
            if (plugin.isEnabled()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(links());
                    }
                });
            }
            return visible;
        }
        return visible + "\n" + ChatColor.GOLD + "Full guide: " + ChatColor.WHITE + guideUrl
                + "\n" + ChatColor.GOLD + "Report an issue: " + ChatColor.WHITE + REPOSITORY + "/issues";
    }

    String textFor(CommandSender sender) {
        Matcher matcher = ADMIN_BLOCK.matcher(text);
        var result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or backslash in the body literal. A block the sender
            // lacks permission for is replaced with nothing.
            String replacement = sender.hasPermission(matcher.group(1).strip())
                    ? Matcher.quoteReplacement(matcher.group(2))
                    : "";
            matcher.appendReplacement(result, replacement);
        }
        matcher.appendTail(result);
        // Outer whitespace is trimmed again because removed blocks can leave blank text at either
        // end.
        return result.toString().strip();
    }

    Component links() {
        return Component.text(plugin.getName() + ": ", NamedTextColor.GOLD)
                .append(link("[Full guide on GitHub]", guideUrl, NamedTextColor.AQUA))
                .append(Component.text(" "))
                .append(link("[Report an issue]", REPOSITORY + "/issues", NamedTextColor.YELLOW));
    }

    private static Component link(String label, String url, NamedTextColor color) {
        return Component.text(label, color)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(Component.text(url));
    }
}
