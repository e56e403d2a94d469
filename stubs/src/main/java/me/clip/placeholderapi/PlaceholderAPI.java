// Stand-in for PlaceholderAPI: hooks by identifier, and %<identifier>_<params>% replaced in text.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private static final Map<String, PlaceholderHook> hooks = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** False when the identifier is taken. */
    public static boolean registerPlaceholderHook(String identifier, PlaceholderHook hook) {
        return hooks.putIfAbsent(identifier.toLowerCase(), hook) == null;
    }

    /** Removes the hooks whose class lies in the plug-in's package. */
    public static void unregisterPlaceholderHook(JavaPlugin plugin) {
        String prefix = plugin.getClass().getPackage().getName() + ".";
        hooks.values().removeIf(hook -> hook.getClass().getName().startsWith(prefix));
    }

    /** A placeholder with no hook, or whose hook answers null, stays as it is. */
    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            PlaceholderHook hook = hooks.get(matcher.group(1).toLowerCase());
            String value = hook == null ? null : hook.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
