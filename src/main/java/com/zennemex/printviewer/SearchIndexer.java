/*
 * Writes a bundle's search index. It first records the bundle's version, then for each object of
 * the TemplateGeneratedPage type and each manifest language it joins the object's text files into
 * one string, stores that as a full-text row and links it to the object. The singleton also
 * carries the application context and the searchUsable flag that IndexBundleTask reads and sets.
 * The static index methods write through a database handle that the caller opens and closes.
 */
package com.zennemex.printviewer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class SearchIndexer {
    /**
     * Must be assigned before an IndexBundleTask runs, because the task opens the database with
     * it.
     */
    public Context context;
    /**
     * Set to true by IndexBundleTask once a bundle's index has been checked or rebuilt.
     */
    public boolean searchUsable;

    private TextResolver textResolver;

    // Singleton pattern
    private static SearchIndexer INSTANCE = new SearchIndexer();

    public static SearchIndexer getInstance() {
        return SearchIndexer.INSTANCE;
    }

    private SearchIndexer() {
        this.textResolver = TextResolver.getInstance();
    }

    /* package */ static void indexBundle(final SQLiteDatabase database,
                                          final PrintBundle bundle,
                                          final BundleManifest manifest) {
        final String bundleId = manifest.id;
        Log.d("SearchPlugin", "Creating index for bundle: " + bundleId);

        SearchDatabase.insertBundle(database,
                new BundleIndexRecord(bundleId, manifest.majorVersion, manifest.minorVersion));

        // Index objects
        for (final String objectName : bundle.listObjectNames()) {
            // Only JsonSyntaxException is caught, so one malformed object is skipped; any other
            // exception ends the whole run.
            try {
                final PrintObject object = bundle.readObject(objectName);
                // Objects of any other type get no search entries.
                if (object.type.equals("com.zennemex.common.TemplateGeneratedPage")) {
                    SearchIndexer.indexObject(database, bundle, manifest, object);
                }
            } catch (final com.google.gson.JsonSyntaxException e) {
                Log.w("SearchPlugin", "Malformed object: " + objectName + "! Skipping index!");
            }
        }

        Log.d("SearchPlugin", "Consolidating fulltext index after object insertion!");
        // Runs once after all inserts, merging the index segments those inserts created.
        SearchDatabase.optimizeIndex(database);
    }

    private static void indexObject(final SQLiteDatabase db,
                                    final PrintBundle bundle,
                                    final BundleManifest manifest,
                                    final PrintObject object) {
        final String bundleId = manifest.id;
        final String objectId = object.id;

        Log.d("SearchPlugin", "Indexing object: " + object.id);

        // Fetch and index texts for each language
        final Map<String, Object> contents = object.contents;
        // The unchecked cast expects "sections" to be a list of maps; the loop below walks it for
        // every language.
        final List<Map<String, Object>> sections = (List<Map<String, Object>>)
                contents.get("sections");

        // Each language adds one searchable_texts row and one objects row, so an object indexed in
        // three languages adds three of each.
        for (final String language : manifest.languages) {
            final StringBuffer buf = new StringBuffer();

            final Map<String, String> contentsTexts =
                    (Map<String, String>) contents.get("text_url");

            // Concatenate the searchable texts into one string
            if (contentsTexts != null) {
                // Picks this language's path or the "default" one; with languages [en, de] and
                // only a default path, both languages index the same file.
                final String filePath = TextResolver.resolve(language, contentsTexts);
                final File file = bundle.resolveStaticFile(
                        Uri.parse(filePath));
                // A read failure is only logged: that file is left out and the remaining texts are
                // still collected.
                try {
                    buf.append(org.apache.commons.io.FileUtils.readFileToString(file));
                } catch (final IOException e) {
                    Log.w("SearchPlugin", "Error while reading: " +
                            filePath + "! Skipping!");
                }
            }

            for (final Map<String, Object> section : sections) {
                final Boolean searchable;
                // Only sections whose flag is exactly true contribute; a missing flag counts as
                // not searchable.
                if ((searchable = (Boolean) section.get("searchable")) != null &&
                        searchable) {
                    final String textUrl = TextResolver.resolve(language,
                            (Map<String, String>) section.get("text_url"));
                    final File file = bundle.resolveStaticFile(
                            Uri.parse(textUrl));
                    try {
                        buf.append(org.apache.commons.io.FileUtils.readFileToString(file));
                    } catch (final IOException e) {
                        Log.w("SearchPlugin", "Error while reading: " + textUrl + "! Skipping!");
                    }
                }
            }

            Log.d("SearchPlugin", "Inserting search object: " +
                    objectId + " " + language);
            // A row is inserted even when the text is empty, so every language still gets its
            // objects entry.
            Integer fulltextObjectId = SearchDatabase.insertSearchableText(db, buf.toString());

            SearchDatabase.insertObject(db,
                    new ObjectIndexRecord(bundleId, objectId, language, fulltextObjectId));
        }
    }

    /* package */ static void removeIndex(final SQLiteDatabase db,
                                          final String bundleId) {
        Log.d("SearchPlugin", "Destroying index for bundle: " + bundleId);
        // deleteBundle removes the bundle row, its objects rows and their full-text rows.
        SearchDatabase.deleteBundle(db, bundleId);
    }
}
