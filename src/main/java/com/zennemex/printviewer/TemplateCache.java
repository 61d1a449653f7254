/*
 * Holds one process-wide LRU cache of up to 32 compiled Mustache templates, keyed by template
 * location; the least recently used entry is evicted first.
 */
package com.zennemex.printviewer;

import android.util.LruCache;

public final class TemplateCache {

    private static TemplateCache INSTANCE = new TemplateCache();

    public static TemplateCache getInstance() {
        return INSTANCE;
    }

    LruCache<String, com.samskivert.mustache.Template> cache;

    private TemplateCache() {
        cache = new LruCache<String, com.samskivert.mustache.Template>(32);
    }

}
