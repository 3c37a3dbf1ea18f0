// Stand-in for Paper's API: a human (player) entity with a name and a game mode.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(Location location, UUID uniqueId, String name) {
        super(location, EntityType.PLAYER, uniqueId, 20, 1.62);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
