// Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData: values kept equal on both sides.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** Ids count up along the class hierarchy, so a subclass's ids follow its parents'. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        // Ids grow without bound here; the game's defineId throws once an id passes its maximum of
        // 254.
        int id;
        if (LAST_IDS.containsKey(owner)) {
            id = LAST_IDS.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass())
                if (LAST_IDS.containsKey(type)) { parent = LAST_IDS.get(type); break; }
            id = parent + 1;
        }
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null || item.accessor != accessor) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + holder);
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (java.util.Objects.equals(item.value, value)) return;
        item.value = value;
        holder.onSyncedDataUpdated(accessor);
    }

    /** Copies every value into the same entity type's data, as the client receives them when the entity appears. */
    public void copyAllTo(SynchedEntityData target) {
        for (DataItem<?> item : items)
            if (item != null) copyTo(target, item.accessor);
    }

    /** Copies one value into the same entity type's data. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void copyTo(SynchedEntityData target, EntityDataAccessor<?> accessor) {
        target.set((EntityDataAccessor) accessor, copy(item(accessor)));
    }

    private static <T> T copy(DataItem<T> item) { return item.accessor.serializer().copy(item.value); }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(holder, array);
        }
    }
}
