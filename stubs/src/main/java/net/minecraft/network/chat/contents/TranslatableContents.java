// Stand-in for Minecraft's TranslatableContents (the host): a translation key with fallback and arguments.
// There is no language table here, so the text is the fallback (or the key), with %s/%d arguments filled in.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import javax.annotation.Nullable;
import java.util.Arrays;
import java.util.Objects;

public final class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        String pattern = fallback != null ? fallback : key;
        if (args.length == 0) return pattern;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char f = pattern.charAt(i + 1);
                if (f == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                int j = i + 1;
                int explicit = -1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$') {
                    explicit = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    j++;
                } else {
                    j = i + 1;
                }
                // This stub also accepts %d. Minecraft supports only %s and %n$s and shows the
                // whole raw string on anything else.
                if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                    int idx = explicit >= 0 ? explicit : next++;
                    // A missing argument becomes empty text here; Minecraft shows the whole
                    // unformatted string instead.
                    out.append(idx < args.length ? argText(args[idx]) : "");
                    i = j;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }
}
