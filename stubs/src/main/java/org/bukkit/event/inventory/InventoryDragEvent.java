// Stand-in for Bukkit's InventoryDragEvent: a drag of items across an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(Player who, Inventory inventory) {
        super(who, inventory);
    }
}
