// Stand-in for Minecraft's ShaderInstance (the host); shaders are not modelled.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private ShaderInstance() {
    }
}
