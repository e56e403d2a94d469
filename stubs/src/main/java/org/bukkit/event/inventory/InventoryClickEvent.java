// Stand-in for Bukkit's InventoryClickEvent: a click on one slot; an empty slot gives no item.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final Inventory clicked;
    private final ItemStack current;

    public InventoryClickEvent(Player who, Inventory inventory, Inventory clicked, ItemStack current) {
        super(who, inventory);
        this.clicked = clicked;
        this.current = current;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public ItemStack getCurrentItem() {
        return current;
    }
}
