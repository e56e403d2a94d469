// Stand-in for PlaceholderAPI's PlaceholderHook: answers the params of %<identifier>_<params>%.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public abstract class PlaceholderHook {

    public abstract String onPlaceholderRequest(Player player, String params);
}
