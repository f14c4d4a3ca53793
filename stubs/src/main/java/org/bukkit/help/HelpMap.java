/* Stand-in for Paper's HelpMap. */
package org.bukkit.help;

import java.util.HashMap;
import java.util.Locale;

public class HelpMap extends HashMap<String, HelpTopic> {
    /**
     * This stub replaces an existing topic of the same name, while Paper keeps the topic added
     * first.
     */
    public void addTopic(HelpTopic topic) {
        put(topic.name.toLowerCase(Locale.ROOT), topic);
    }
}
