// Stand-in for Minecraft's Options (the host); only the options the mod reads or sets.
package net.minecraft.client;

import net.minecraft.world.entity.HumanoidArm;

public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<HumanoidArm> mainHand() {
        return mainHand;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
