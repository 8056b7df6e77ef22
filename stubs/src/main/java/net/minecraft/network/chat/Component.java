// Stand-in for Minecraft's chat Component (the host): text with style and siblings; getString gives the text.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        // The whole text gets only the root style here, so siblings lose their own styles;
        // Minecraft keeps each sibling's style.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }
}
