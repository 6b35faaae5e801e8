/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.HashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of stacks, up to 64 each; a player's 36 slots or a chest's view. */
public class StandInInventory implements PlayerInventory {
    /**
     * Every type stacks to 64 here, whereas a real inventory also caps each stack at the type's
     * own maximum, such as 1 for a sword or 16 for an ender pearl.
     */
    static final int MAX_STACK = 64;
    final String title;
    private final ItemStack[] slots;

    StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (ItemStack slot : slots) {
                if (amount > 0 && slot != null && slot.isSimilar(items[i]) && slot.getAmount() < MAX_STACK) {
                    int moved = Math.min(amount, MAX_STACK - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = items[i].clone();
                    slots[s].setAmount(Math.min(amount, MAX_STACK));
                    amount -= slots[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public int firstEmpty() {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** An open screen: this inventory above the viewer's own. */
    record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }
}
