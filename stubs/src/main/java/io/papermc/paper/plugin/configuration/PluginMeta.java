/* Stand-in for Paper's PluginMeta. */
package io.papermc.paper.plugin.configuration;

/**
 * A class here; Paper's PluginMeta is an interface.
 */
public class PluginMeta {
    private final String description;

    public PluginMeta(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
