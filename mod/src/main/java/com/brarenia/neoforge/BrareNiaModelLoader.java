/*
 * Geometry loader that ignores the model JSON and the deserialization context, and returns a new
 * BrareNiaGeometry with the fixed base model table.
 */
package com.brarenia.neoforge;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public class BrareNiaModelLoader  implements IGeometryLoader<BrareNiaGeometry> {
    @Override
    public BrareNiaGeometry read(JsonObject json, JsonDeserializationContext ctx) {
        return new BrareNiaGeometry();
    }
}
