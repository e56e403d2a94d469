// Stand-in for Bukkit's InventoryInteractEvent: a player's cancellable action in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryInteractEvent {

    private final Player who;
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryInteractEvent(Player who, Inventory inventory) {
        this.who = who;
        this.inventory = inventory;
    }

    public Player getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A plain flag here; Bukkit stores it as the event's deny or allow result.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
