// Stand-in for NeoForge's ModelProperty (the host): a typed key into ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
