// Stand-in for Bukkit's Player: an online player of the stand-in server; titles and menus are printed.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

import standin.Server;

public class Player extends CommandSender implements OfflinePlayer {

    private Inventory open;

    public Player(String name, boolean op) {
        super(name, op);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Server.current.print("[" + getName() + "] title: " + title + " / " + subtitle);
    }

    /** Like a server, closes the inventory that is open first, with its close event. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        Server.current.print("[" + getName() + "] opens " + inventory);
    }

    public void closeInventory() {
        if (open != null) {
            open = null;
            Server.current.print("[" + getName() + "] closes the inventory");
            Server.current.fire(new InventoryCloseEvent(this));
        }
    }

    public Inventory getOpenInventory() {
        return open;
    }
}
