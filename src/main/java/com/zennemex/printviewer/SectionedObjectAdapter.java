/*
 * Flattens an object's sections into one RecyclerView list of headers, items and footers, and
 * fills each row's text views from localized text maps. The constructor walks the sections once,
 * numbering rows in order and giving each distinct view_type string a numeric view type.
 * onCreateViewHolder turns that number back into the name and asks ViewTypeRegistry for its layout
 * and named view ids. onBindViewHolder then fills each named view from the row's data, and an item
 * with an "action" value becomes clickable and reports that URI to the listener.
 */
package com.zennemex.printviewer;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SectionedObjectAdapter extends RecyclerView.Adapter<SectionedObjectAdapter.SectionViewHolder> {
    ActionUriListener listener;

    /**
     * Keeps a row's views in two parallel arrays: keys[i] is the data key whose text goes into
     * views[i].
     */
    public static final class SectionViewHolder extends RecyclerView.ViewHolder {
        public String[] keys;
        public View[] views;

        public SectionViewHolder(final View itemView, final Map<String, Integer> viewIds) {
            super(itemView);

            this.keys = new String[viewIds.size()];
            this.views = new View[viewIds.size()];
            int i = 0;
            for (final Map.Entry<String, Integer> viewId : viewIds.entrySet()) {
                keys[i] = viewId.getKey();
                // Each registered id is looked up in the inflated layout; an id the layout lacks
                // yields null here.
                views[i] = this.itemView.findViewById(viewId.getValue());
                ++i;
            }
        }
    }

    private TextResolver textResolver;
    /**
     * Each row position appears in exactly one of items, headers and footers.
     */
    private Map<Integer, Map<String, Object>> items;
    private Map<Integer, Map<String, Object>> headers;
    private Map<Integer, Map<String, Object>> footers;
    /**
     * positionTypes maps a row to its numeric type; typeIds and typeNames translate between those
     * numbers and view_type strings in both directions.
     */
    private Map<Integer, Integer> positionTypes;
    private Map<String, Integer> typeIds;
    private Map<Integer, String> typeNames;
    private Integer itemCount;

    @Override
    public final SectionViewHolder onCreateViewHolder(
            final ViewGroup parent, final int viewType) {
        final String viewTypeName = typeNames.get(viewType);
        final ViewTypeRegistry viewTypeRegistry = ViewTypeRegistry.getInstance();
        // The view type name must already be registered in ViewTypeRegistry for both lookups to
        // find it.
        final Map<String, Integer> viewIds = viewTypeRegistry.viewIds.get(viewTypeName);
        final Integer layoutId = viewTypeRegistry.layoutIds.get(viewTypeName);

        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View itemView = layoutInflater.inflate(layoutId,
                parent, false);

        return new SectionViewHolder(itemView, viewIds);
    }

    @Override
    public final void onBindViewHolder(final SectionViewHolder holder, final int position) {
        // A recycled holder drops the listener of the item it showed before.
        holder.itemView.setOnClickListener(null);

        for (int i = 0; i < holder.keys.length; ++i) {
            final String key = holder.keys[i];
            final View view = holder.views[i];

            // These lookups do not depend on i, so every key of a row is bound from the same kind
            // of entry.
            final Map<String, Object> header = headers.get(position);
            final Map<String, Object> footer = footers.get(position);
            final Map<String, Object> item = items.get(position);

            if (header != null) {
                this.bindText(header, key, view);
            } else if (footer != null) {
                this.bindText(footer, key, view);
            } else if (item != null) {
                // Items keep their whole map and read text from its "data" entry, while headers
                // and footers were stored as their data maps only.
                final Map<String, Object> data = (Map<String, Object>) item.get("data");
                this.bindText(data, key, view);

                // Inside the key loop the same URI listener is set once per key, each one
                // replacing the previous.
                final Uri uri = item.get("action") != null ? Uri.parse((String) item.get("action")) : null;
                if (uri != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View clickedView) {
                            SectionedObjectAdapter.this.listener.onActionUri(uri);
                        }
                    });
                }
            }
        }
    }

    public SectionedObjectAdapter(final ActionUriListener listener, final Map<String, Object> contents) {
        this.listener = listener;
        this.textResolver = TextResolver.getInstance();
        this.items = new HashMap<>();
        this.headers = new HashMap<>();
        this.footers = new HashMap<>();
        this.positionTypes = new HashMap<>();

        // Example: sections [{header h, items [a, b]}, {items [c], footer f}] give positions h=0,
        // a=1, b=2, c=3, f=4 and itemCount 5; type numbers follow the order in which each
        // view_type first appears.
        int i = 0, typeId = 0;
        this.typeIds = new HashMap<>();
        this.typeNames = new HashMap<>();
        // contents must hold "sections", and each section must have an "items" list; a header or
        // footer is optional.
        for (final Map<String, Object> section : (List<Map<String, Object>>) contents.get("sections")) {
            final Map<String, Object> header;
            if ((header = (Map<String, Object>) section.get("header")) != null) {
                String typeName = (String) header.get("view_type");
                if (typeIds.get(typeName) == null) {
                    typeNames.put(typeId, typeName);
                    typeIds.put(typeName, typeId);
                    ++typeId;
                }

                positionTypes.put(i, typeIds.get(typeName));
                this.headers.put(i, (Map<String, Object>) header.get("data"));
                ++i;
            }

            for (final Map<String, Object> item : (List<Map<String, Object>>) section.get("items")) {
                final String typeName = (String) item.get("view_type");
                if (typeIds.get(typeName) == null) {
                    typeNames.put(typeId, typeName);
                    typeIds.put(typeName, typeId);
                    ++typeId;
                }

                positionTypes.put(i, typeIds.get(typeName));
                this.items.put(i, item);
                ++i;
            }

            final Map<String, Object> footer;
            if ((footer = (Map<String, Object>) section.get("footer")) != null) {
                String typeName = (String) footer.get("view_type");
                if (typeIds.get(typeName) == null) {
                    typeNames.put(typeId, typeName);
                    typeIds.put(typeName, typeId);
                    ++typeId;
                }

                positionTypes.put(i, typeIds.get(typeName));
                this.footers.put(i, (Map<String, Object>) footer.get("data"));
                ++i;
            }
        }

        itemCount = i;
    }

    @Override
    public final int getItemCount() {
        return itemCount;
    }

    @Override
    public final int getItemViewType(final int position) {
        // Every position below itemCount was given an entry in the constructor, so this unboxing
        // succeeds for valid positions.
        return this.positionTypes.get(position);
    }

    private void bindText(final Map<String, Object> object, final String key, final View view) {
        // Resolves the text for the shared resolver's current key, falling back to "default"; the
        // view must be a TextView.
        String string = textResolver.resolve((Map<String, String>) object.get(key));

        ((TextView) view).setText(string);
    }

    public interface ActionUriListener {
        void onActionUri(Uri uri);
    }
}
