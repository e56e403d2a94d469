// Stand-in for Bukkit's static entry point: each call is handed to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import standin.Server;

public final class Bukkit {

    private Bukkit() {
    }

    public static Server getPluginManager() {
        return Server.current;
    }

    public static Server getScheduler() {
        return Server.current;
    }

    public static Collection<Player> getOnlinePlayers() {
        return Server.current.players.values();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = Server.current.players.get(name);
        return online != null ? online : () -> name;
    }

    public static CommandSender getConsoleSender() {
        return Server.current.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Server.current.dispatch(sender, commandLine);
    }

    /**
     * The owner is ignored in this stub, unlike Bukkit, which makes it the inventory's holder.
     */
    public static Inventory createInventory(Player owner, int size, String title) {
        return new Inventory(size, title);
    }
}
