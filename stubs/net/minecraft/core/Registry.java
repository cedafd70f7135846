// Stand-in for Minecraft's Registry: values by their identifier.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        // A second value under an id replaces the first here, where the game's registry rejects a
        // duplicate key.
        values.put(id, value);
        return value;
    }

    public boolean containsKey(Identifier id) {
        return id != null && values.containsKey(id);
    }

    public T getValue(Identifier id) {
        return id == null ? null : values.get(id);
    }

    public Identifier getKey(T value) {
        for (Map.Entry<Identifier, T> entry : values.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }
}
