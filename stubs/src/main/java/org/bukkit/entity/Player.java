// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(Location location, String name) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Uses only the permission's default and op status; Paper also consults permission
        // attachments that plug-ins add.
        return Bukkit.getServer().hasDefaultPermission(permission, op);
    }

    @Override
    public List<String> messages() {
        return messages;
    }

    public void respawn() {
        setHealth(getMaxHealth());
        teleport(getWorld().getSpawnLocation());
    }
}
