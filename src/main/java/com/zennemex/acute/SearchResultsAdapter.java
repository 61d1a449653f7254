/*
 * Feeds a fixed array of print objects to a RecyclerView as search-result rows. Each row's holder
 * caches its chapter and title TextViews. Binding resolves the object's metadata title and
 * optional chapter to text through the shared TextResolver. It also sets a click handler that
 * passes the row's object to the package-private listener, if one is assigned. The constructor
 * keeps the array as given, and its length is the item count.
 */
package com.zennemex.acute;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.TextResolver;

import java.util.Map;

public final class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {
    /**
     * Looks up the two TextViews once per inflated cell, so rebinding a reused row skips
     * findViewById.
     */
    public static final class ResultViewHolder extends RecyclerView.ViewHolder {
        public View cellView;
        public TextView chapterTextView;
        public TextView titleTextView;

        public ResultViewHolder(View v) {
            super(v);
            this.cellView = v;

            this.chapterTextView = (TextView) this.cellView.findViewById(R.id.chapter_text_view);
            this.titleTextView = (TextView) this.cellView.findViewById(R.id.title_text_view);
        }
    }

    @Override
    public SearchResultsAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_cell, parent, false);

        ResultViewHolder viewHolder = new ResultViewHolder(cellView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder viewHolder, int position) {
        // Declared final so the click handler captures this row's object; rebinding a recycled
        // holder replaces the handler with one for the new object.
        final PrintObject object = objects[position];
        Map<String, Object> metadata = object.metadata;

        // Metadata values are cast to maps without checking; title is passed to the resolver as
        // found, while a missing chapter is handled below.
        Map<String, Object> title = (Map<String, Object>) metadata.get("title");
        Map<String, Object> chapter = (Map<String, Object>) metadata.get("chapter");
        if (chapter != null) {
            viewHolder.chapterTextView.setText(this.textResolver.resolve(chapter));
        } else {
            // Cleared explicitly because holders are reused; otherwise a recycled row would keep
            // an earlier result's chapter.
            viewHolder.chapterTextView.setText("");
        }
        viewHolder.titleTextView.setText(this.textResolver.resolve(title));

        viewHolder.cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one assigned after binding still receives
                // clicks; null means clicks are ignored.
                if (listener != null) {
                    listener.onObjectClick(object);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.objects.length;
    }

    public interface ResultClickListener {
        void onObjectClick(PrintObject object);
    }

    private PrintObject[] objects;
    private TextResolver textResolver;
    /**
     * Package-private so code in this package assigns it directly; it starts null.
     */
    ResultClickListener listener;

    public SearchResultsAdapter(PrintObject[] objects) {
        this.objects = objects;
        this.textResolver = TextResolver.getInstance();
    }
}
