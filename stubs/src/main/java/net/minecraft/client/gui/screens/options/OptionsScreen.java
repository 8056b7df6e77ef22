// Stand-in for Minecraft's OptionsScreen (the host); the mod only tests for it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
    }
}
