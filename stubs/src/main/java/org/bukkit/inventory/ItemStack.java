/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInMeta;

/** A stack of one type; its meta is copied in and out, as in the real API. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of this stack's meta, or fresh meta of the type's kind when it has none. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInMeta.forType(type);
    }

    /**
     * Always returns true and keeps any meta for any type, whereas Bukkit returns false for meta
     * that does not apply to the stack's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta != null ? itemMeta.clone() : null;
        return true;
    }

    /** Same type and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaMap(), other.metaMap());
    }

    private Map<String, Object> metaMap() {
        return meta != null ? meta.serialize() : Map.of();
    }

    /**
     * Always writes the amount and no data version, whereas Bukkit also stores a "v" data version
     * and leaves the amount out when it is 1.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (!metaMap().isEmpty()) {
            map.put("meta", metaMap());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + map.get("type"));
        }
        Object amount = map.get("amount");
        ItemStack stack = new ItemStack(type, amount instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaData) {
            stack.meta = StandInMeta.deserialize(type, metaData);
        }
        return stack;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta != null ? meta.clone() : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
