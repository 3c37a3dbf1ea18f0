// Stand-in for Paper's API: one overworld with no blocks; time, difficulty, chunks, entities, explosions.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {
    private static final int VIEW_DISTANCE = 8;
    private static final int SPAWN_CHUNK_RADIUS = 2;

    private final String name;
    private final UUID uid;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private long fullTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name) {
        this.name = name;
        // Derived from the name, so it is the same on every run, whereas Paper keeps a random UID
        // stored with the world.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public enum Environment {
        NORMAL
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public long getFullTime() {
        return fullTime;
    }

    public long getTime() {
        return fullTime % 24000;
    }

    public void setTime(long time) {
        fullTime += Math.floorMod(time - fullTime, 24000L);
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z, Predicate<? super Entity> filter) {
        return entities.stream().filter(entity -> {
            Location at = entity.getLocation();
            return Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                    && Math.abs(at.getZ() - center.getZ()) <= z && filter.test(entity);
        }).toList();
    }

    public Collection<Player> getNearbyPlayers(Location center, double radius) {
        return getNearbyEntities(center, radius, radius, radius, Player.class::isInstance).stream().map(Player.class::cast).toList();
    }

    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(key(x, z));
    }

    private Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), ignored -> new Chunk(this, x, z));
        chunk.lastWanted = Bukkit.getServer().getCurrentTick();
        return chunk;
    }

    /**
     * The chunk is made at once and the future is already complete, unlike Paper, which may finish
     * the load later.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location.clone());
        } catch (InvocationTargetException exception) {
            throw new IllegalArgumentException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
        getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Empty in this stub, whereas Paper plays the sound to nearby players.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Fires no event, ignores setFire and breakBlocks, always returns true and treats each target
     * as fully exposed, whereas Paper lets the blast be cancelled and scales damage by exposure.
     */
    public boolean createExplosion(Location center, float power, boolean setFire, boolean breakBlocks, Entity source) {
        double reach = power * 2.0;
        Bukkit.getServer().print("[Server] Explosion of power " + power + " at " + center);
        for (Entity entity : getEntities()) {
            if (!(entity instanceof LivingEntity living) || !living.isValid() || living.isInvulnerable()) {
                continue;
            }
            double distance = living.getLocation().distance(center);
            if (distance > reach) {
                continue;
            }
            double impact = 1.0 - distance / reach;
            double damage = (impact * impact + impact) / 2.0 * 7.0 * reach + 1.0;
            living.hurt(source == null
                    ? new EntityDamageEvent(living, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, damage)
                    : new EntityDamageByEntityEvent(source, living, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, damage));
        }
        return true;
    }

    public void tick() {
        fullTime++;
        long now = Bukkit.getServer().getCurrentTick();
        Set<Long> wanted = new HashSet<>();
        Location spawn = getSpawnLocation();
        addSquare(wanted, spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4, SPAWN_CHUNK_RADIUS);
        for (Player player : getPlayers()) {
            addSquare(wanted, player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4, VIEW_DISTANCE);
        }
        for (long key : wanted) {
            getChunkAt((int) (key >> 32), (int) key);
        }
        for (Chunk chunk : List.copyOf(chunks.values())) {
            if (now - chunk.lastWanted < 20) {
                continue;
            }
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
            chunks.remove(key(chunk.getX(), chunk.getZ()));
            // Entities here are removed for good, persistent or not, since setPersistent does
            // nothing, whereas Paper saves persistent entities with the chunk.
            for (Entity entity : chunk.getEntities()) {
                entity.remove();
            }
        }
    }

    private static void addSquare(Set<Long> keys, int centerX, int centerZ, int radius) {
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                keys.add(key(x, z));
            }
        }
    }

    private static long key(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
