// Stand-in for Minecraft's LootContext (the host); the parameters a loot function reads.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import javax.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class LootContext {
    private final Map<LootContextParam<?>, Object> params;

    /** The host builds a context from the parameters of what dropped (block entity, tool, ...). */
    public LootContext(Map<LootContextParam<?>, Object> params) {
        this.params = new HashMap<>(params);
    }

    public <T> T getParam(LootContextParam<T> param) {
        T value = getParamOrNull(param);
        if (value == null) {
            throw new NoSuchElementException(param.toString());
        }
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }
}
