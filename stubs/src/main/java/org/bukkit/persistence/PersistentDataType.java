// Stand-in for Paper's API: the type of a value kept in a PersistentDataContainer.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) {
        this.type = type;
    }

    boolean holds(Object value) {
        return type.isInstance(value);
    }
}
