// Stand-in for Curios' CuriosApi: finds an entity's curio inventory. Every player has one (empty until a test or
// the host adds slots to it); other entities have none.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CuriosInventory;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return Optional.empty();
        }
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory()));
    }
}
