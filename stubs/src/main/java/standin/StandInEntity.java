/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An entity standing still where it was put, until removed. */
public abstract class StandInEntity implements Entity {
    Location location;
    private boolean dead;

    StandInEntity(Location location) {
        this.location = location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).entities.remove(this);
    }

    /** A dropped stack. */
    static class Dropped extends StandInEntity implements Item {
        private final ItemStack stack;

        Dropped(Location location, ItemStack stack) {
            super(location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    /** An armor stand; only its name is shown, since nothing here renders the rest. */
    static class Stand extends StandInEntity implements ArmorStand {
        private String name;
        /** As in Minecraft, kept with its chunk unless set otherwise. */
        boolean persistent = true;

        Stand(Location location) {
            super(location);
        }

        @Override
        public String getCustomName() {
            return name;
        }

        @Override
        public void setCustomName(String customName) {
            name = customName;
        }

        @Override
        public void setCustomNameVisible(boolean visible) {
        }

        @Override
        public void setVisible(boolean visible) {
        }

        @Override
        public void setGravity(boolean gravity) {
        }

        @Override
        public void setMarker(boolean marker) {
        }

        @Override
        public void setInvulnerable(boolean invulnerable) {
        }

        @Override
        public void setSmall(boolean small) {
        }

        @Override
        public void setBasePlate(boolean basePlate) {
        }

        @Override
        public void setArms(boolean arms) {
        }

        @Override
        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }
    }
}
