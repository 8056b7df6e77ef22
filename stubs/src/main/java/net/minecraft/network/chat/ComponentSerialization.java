// Stand-in for Minecraft's ComponentSerialization (the host): a real codec for components (text or
// translation key with fallback and arguments, colour, italic, siblings).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static DataResult<Object> write(Component c) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (c.getContents() instanceof TranslatableContents t) {
            out.put("translate", t.getKey());
            if (t.getFallback() != null) out.put("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                List<Object> args = new ArrayList<>();
                // Non-component arguments are stored as strings here, so a number comes back as
                // text; Minecraft keeps numbers and booleans as they are.
                for (Object a : t.getArgs()) args.add(a instanceof Component ac ? write(ac).getOrThrow() : String.valueOf(a));
                out.put("with", args);
            }
        } else {
            out.put("text", c.getContents().text());
        }
        Style style = c.getStyle();
        // This writes the enum constant name, such as RED. Minecraft writes lowercase names such
        // as red, or #RRGGBB hex, and reading either here fails as an unknown colour.
        if (style.getColor() != null) out.put("color", style.getColor().name());
        if (style.italic() != null) out.put("italic", style.italic());
        if (!c.getSiblings().isEmpty()) {
            List<Object> extra = new ArrayList<>();
            for (Component s : c.getSiblings()) extra.add(write(s).getOrThrow());
            out.put("extra", extra);
        }
        return DataResult.success(out);
    }

    private static DataResult<Component> read(Object tree) {
        if (tree instanceof String s) return DataResult.success(Component.literal(s));
        if (!(tree instanceof Map<?, ?> m)) return DataResult.error(() -> "Not a component: " + tree);
        MutableComponent c;
        if (m.get("translate") instanceof String key) {
            Object[] args = TranslatableContents.NO_ARGS;
            if (m.get("with") instanceof List<?> with) {
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    Object a = with.get(i);
                    args[i] = a instanceof Map<?, ?> ? read(a).getOrThrow() : String.valueOf(a);
                }
            }
            c = MutableComponent.create(new TranslatableContents(key, m.get("fallback") instanceof String f ? f : null, args));
        } else {
            c = MutableComponent.create(new PlainTextContents(m.get("text") instanceof String s ? s : ""));
        }
        Style style = Style.EMPTY;
        if (m.get("color") instanceof String color) {
            try {
                style = style.applyFormat(ChatFormatting.valueOf(color));
            } catch (IllegalArgumentException e) {
                return DataResult.error(() -> "Unknown color " + color);
            }
        }
        if (m.get("italic") instanceof Boolean italic) style = style.withItalic(italic);
        else if (m.get("italic") instanceof Number italic) style = style.withItalic(italic.intValue() != 0);
        c.setStyle(style);
        if (m.get("extra") instanceof List<?> extra) {
            for (Object e : extra) {
                DataResult<Component> r = read(e);
                if (r.isError()) return r;
                c.append(r.getOrThrow());
            }
        }
        return DataResult.success(c);
    }
}
