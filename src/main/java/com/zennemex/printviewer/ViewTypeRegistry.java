/*
 * Maps each view type name to the layout that renders it and to named views inside that layout,
 * which SectionedObjectAdapter uses to inflate and fill rows. For each type, registerLayout must
 * be called first, because it creates the empty view map that registerViewId adds to.
 */
package com.zennemex.printviewer;

import java.util.HashMap;
import java.util.Map;

public final class ViewTypeRegistry {
    Map<String, Map<String, Integer>> viewIds;
    Map<String, Integer> layoutIds;

    // Singleton pattern
    private static ViewTypeRegistry INSTANCE = new ViewTypeRegistry();

    public static ViewTypeRegistry getInstance() {
        return ViewTypeRegistry.INSTANCE;
    }

    private ViewTypeRegistry() {
        this.viewIds = new HashMap<>();
        this.layoutIds = new HashMap<>();
    }

    public final void registerLayout(final String viewType, final Integer layoutId) {
        // Registering a type again replaces its view map, dropping any views registered for it
        // earlier.
        final Map<String, Integer> viewIds = new HashMap<>();
        this.viewIds.put(viewType, viewIds);
        layoutIds.put(viewType, layoutId);
    }

    public final void registerViewId(final String viewType, final String viewName, final Integer viewId) {
        // The type must already have been passed to registerLayout, or no view map exists for it.
        final Map<String, Integer> viewIds = this.viewIds.get(viewType);
        viewIds.put(viewName, viewId);
    }
}
