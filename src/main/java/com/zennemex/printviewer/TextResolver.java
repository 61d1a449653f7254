/*
 * Picks a localized string from a map of language keys to texts, using the "default" entry when
 * the requested key is absent.
 */
package com.zennemex.printviewer;

import java.util.Map;

public final class TextResolver {
    // Singleton pattern
    private static TextResolver INSTANCE = new TextResolver();

    public static TextResolver getInstance() {
        return TextResolver.INSTANCE;
    }

    public String key;

    private TextResolver() {
        // Until this public field is reassigned, the instance resolve looks up "__undefined__" and
        // so ends up on "default".
        this.key = "__undefined__";
    }

    public static String resolve(final String key, final Map<String, String> texts) {
        String text;
        // Example: {en: "Hi", default: "Hello"} gives "Hi" for en and "Hello" for fr; without a
        // default entry, fr gives null.
        if ((text = texts.get(key)) == null) {
            text = texts.get("default");
        }
        return text;
    }

    public final String resolve(final Map texts) {
        return TextResolver.resolve(this.key, texts);
    }
}
