// Stand-in for Minecraft's VideoSettingsScreen (the host); the mod only tests for it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    public VideoSettingsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Video Settings"));
    }
}
