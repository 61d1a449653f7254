/*
 * Builds or refreshes a bundle's full-text search index on a background thread and then announces
 * that search is ready. It opens the search database and looks up the stored record for the
 * manifest's id. It indexes from scratch if there is no record, or removes the old index and
 * reindexes if the major or minor version differs; an unchanged version leaves the index as it is.
 * In each of these cases it then sets the shared indexer's searchUsable flag and sends a local
 * broadcast that carries the bundle id.
 */
package com.zennemex.printviewer;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

public final class IndexBundleTask extends AsyncTask<Void, Void, Void> {
    private final SearchIndexer indexer;
    private final PrintBundle bundle;

    public IndexBundleTask(final SearchIndexer indexer, final PrintBundle bundle) {
        super();

        this.indexer = indexer;
        this.bundle = bundle;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        return this.index();
    }

    /**
     * The database is closed in the finally block, so it is released even when reading the
     * manifest or indexing throws; in that case no broadcast is sent and the flag is left
     * untouched.
     */
    private Void index() {
        final SQLiteDatabase database = new SearchDatabase(indexer.context).getWritableDatabase();
        try {
            final BundleManifest manifest = bundle.readManifest();
            final BundleIndexRecord currentIndex = SearchDatabase.getBundle(database,
                    manifest.id);

            // Handle versioning
            if (currentIndex == null) {
                Log.d("SearchPlugin", "Bundle not indexed yet, indexing!");
                SearchIndexer.indexBundle(database, this.bundle, manifest);
            } else {
                final Integer oldMajor = currentIndex.majorVersion;
                final Integer oldMinor = currentIndex.minorVersion;

                // a changed version needs a reindex
                if (oldMajor != manifest.majorVersion) {
                    Log.d("SearchPlugin", "Bundle major version has changed, reindexing!");
                    // The old rows are removed first because insertBundle adds a new bundles row
                    // rather than replacing the existing one.
                    SearchIndexer.removeIndex(database, manifest.id);
                    SearchIndexer.indexBundle(database, bundle, manifest);
                } else if (oldMinor != manifest.minorVersion) {
                    Log.d("SearchPlugin", "Bundle minor version has changed, reindexing!");
                    SearchIndexer.removeIndex(database, manifest.id);
                    SearchIndexer.indexBundle(database, bundle, manifest);
                }
            }

            final String bundleId = manifest.id;
            // The flag is set before the broadcast, so receivers that check it already see true.
            this.indexer.searchUsable = true;
            final Intent intent = new Intent();
            intent.setAction("com.zennemex.dpc.action.SEARCH_USABLE");

            intent.putExtra("com.zennemex.dpc.extra.BUNDLE_IDENTIFIER", bundleId);

            // A local broadcast is delivered only inside this app's process.
            android.support.v4.content.LocalBroadcastManager.getInstance(this.indexer.context).sendBroadcast(intent);
        } finally {
            database.close();
        }

        return null;
    }
}
