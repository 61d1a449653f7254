/*
 * Holds the SQLite data behind bundle search: a bundles table with each indexed bundle's version,
 * an objects table that links each object and language to a row of an FTS3 table, and that FTS3
 * table, which holds the text. The static helpers all take an open database from the caller, who
 * is responsible for opening and closing it. A schema version change in either direction drops and
 * recreates every table, so the index is then rebuilt from scratch.
 */
package com.zennemex.printviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchDatabase extends SQLiteOpenHelper {
    /**
     * Raising this value triggers onUpgrade, which discards all indexed data.
     */
    private static final Integer DATABASE_VERSION = 1;

    public SearchDatabase(final Context context) {
        super(context, "SearchDatabase", null, DATABASE_VERSION);
    }

    // Queries
    public static BundleIndexRecord getBundle(
            final SQLiteDatabase db, final String bundleId) {
        // Returns null when no row matches; if several rows share the id, only the first is read.
        final Cursor cur = db.rawQuery("SELECT * FROM `bundles` WHERE `id` = ?",
                new String[]{bundleId});
        BundleIndexRecord bundle = null;
        if (cur != null && cur.moveToFirst()) {
            // Columns are looked up by name because SELECT * leaves their order to the table
            // definition.
            final String id = cur.getString(cur.getColumnIndex("id"));
            final Integer majorVersion = cur.getInt(cur.getColumnIndex("major_version"));
            final Integer minorVersion = cur.getInt(cur.getColumnIndex("minor_version"));
            bundle = new BundleIndexRecord(id, majorVersion, minorVersion);
        }
        cur.close();
        return bundle;
    }

    public static void insertBundle(final SQLiteDatabase db,
                                    final BundleIndexRecord bundle) {
        final ContentValues values = new ContentValues();
        values.put("id", bundle.id);
        values.put("major_version", bundle.majorVersion);
        values.put("minor_version", bundle.minorVersion);
        // insertOrThrow throws SQLException on failure instead of returning -1, so a failed insert
        // propagates to the caller.
        db.insertOrThrow("bundles", null, values);
    }

    public static void insertObject(final SQLiteDatabase db,
                                    final ObjectIndexRecord object) {
        final ContentValues values = new ContentValues();
        values.put("bundle_id", object.bundleId);
        values.put("object_id", object.objectId);
        values.put("language", object.language);
        // searchable_text_id holds the FTS3 rowid returned by insertSearchableText.
        values.put("searchable_text_id", object.searchableTextId);
        db.insertOrThrow("objects", null, values);
    }

    public static List<String> searchObjects(
            final SQLiteDatabase db, final String bundleId, final String keywords) {
        // Splits on runs of whitespace, ignoring it at either end, and appends "*" to each word for
        // prefix matching. FTS3 ANDs space-separated terms, so " red  car" becomes "red* car*".
        final String[] words = keywords.trim().split("\\s+");
        // A blank query trims to "", which splits to a single empty word, so the match string
        // becomes "*".
        final String[] wildcards = new String[words.length];
        for (int i = 0; i < words.length; ++i) {
            wildcards[i] = words[i] + "*";
        }

        // Joins each matching text row to its objects rows for this bundle only, with no language
        // filter. DISTINCT collapses an object that matches in several languages into one id, and
        // at most 100 ids come back.
        final Cursor cur = db.rawQuery("SELECT DISTINCT `o`.`object_id` " +
                        "FROM `searchable_texts` AS `st` " +
                        "JOIN `objects` AS `o` ON `o`.`searchable_text_id` = `st`.`oid`" +
                        "WHERE `o`.`bundle_id` = ? AND `st`.`content` MATCH ? " +
                        "LIMIT 100",
                new String[]{bundleId, TextUtils.join(" ", wildcards)});
        // The result is null only when the cursor itself is null; otherwise it is a list, empty
        // when nothing matches.
        List<String> objects = null;
        if (cur != null) {
            objects = new ArrayList<>();
            if (cur.moveToFirst()) {
                do {
                    objects.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return objects;
    }

    public static Integer insertSearchableText(
            final SQLiteDatabase db, final String content) {
        final ContentValues values = new ContentValues();
        values.put("content", content);
        db.insertOrThrow("searchable_texts", null, values);
        // retrieve that rowid
        final Cursor cur = db.rawQuery("SELECT last_insert_rowid() AS `id`", null);
        cur.moveToFirst();
        final Integer id = cur.getInt(0);
        cur.close();
        return id;
    }

    /**
     * The special 'optimize' insert merges FTS3 index segments.
     */
    public static void optimizeIndex(final SQLiteDatabase db) {
        // Naming the table itself as the column is FTS3's syntax for commands, so this row is
        // executed as a command and not stored as text.
        db.execSQL("INSERT INTO `searchable_texts`(`searchable_texts`)" +
                " VALUES('optimize')");
    }

    /**
     * The texts delete selects through the objects rows, so objects must be deleted after it;
     * reversing the order would leave those texts behind.
     */
    public static void deleteBundle(final SQLiteDatabase db, final String bundleId) {
        // Delete bundle itself
        db.delete("bundles", "`id` = ?", new String[]{bundleId});
        // Remove indexed objects for them
        db.execSQL("DELETE FROM `searchable_texts`" +
                " WHERE `searchable_texts`.`oid` IN" +
                " (SELECT `objects`.`searchable_text_id` FROM `objects`" +
                " WHERE `objects`.`bundle_id` = ?)", new String[]{bundleId});
        db.execSQL("DELETE FROM `objects` WHERE `objects`.`bundle_id` = ?",
                new String[]{bundleId});
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        SearchDatabase.createTables(db);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                final int newVersion) {
        // The tables are dropped first because createTables has no IF NOT EXISTS and would fail on
        // existing tables.
        SearchDatabase.dropTables(db);
        SearchDatabase.createTables(db);
    }

    @Override
    public final void onDowngrade(final SQLiteDatabase db, final int oldVersion,
                                  final int newVersion) {
        SearchDatabase.dropTables(db);
        SearchDatabase.createTables(db);
    }

    private static void createTables(final SQLiteDatabase database) {
        // Objects refer to their fulltext entry by the rowid of the FTS3 table
        database.execSQL("CREATE TABLE `bundles` (`id` VARCHAR NOT NULL," +
                " `major_version` INTEGER NOT NULL," +
                " `minor_version` INTEGER NOT NULL)");
        // bundles has no primary key; id is only indexed, so duplicate ids are not rejected.
        database.execSQL("CREATE INDEX `bundles_id` ON `bundles`(`id`)");

        database.execSQL("CREATE TABLE `objects`(" +
                "`bundle_id` VARCHAR NOT NULL," +
                " `object_id` VARCHAR NOT NULL," +
                " `language` VARCHAR NOT NULL," +
                " `searchable_text_id` INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX `objects_bundle_id` ON `objects`(`bundle_id`)");
        database.execSQL("CREATE INDEX `objects_language` ON `objects`(`language`)");
        database.execSQL("CREATE INDEX `objects_searchable_text_id` ON `objects`(`searchable_text_id`)");

        database.execSQL("CREATE VIRTUAL TABLE `searchable_texts` USING fts3(content TEXT)");
    }

    private static void dropTables(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS `bundles`");
        // Dropping a table already removes its indexes in SQLite; IF EXISTS keeps these statements
        // from failing.
        database.execSQL("DROP INDEX IF EXISTS `bundles_id`");

        database.execSQL("DROP TABLE IF EXISTS `objects`");
        database.execSQL("DROP INDEX IF EXISTS `objects_bundle_id`");
        database.execSQL("DROP INDEX IF EXISTS `objects_language`");
        database.execSQL("DROP INDEX IF EXISTS `objects_searchable_text_id`");

        database.execSQL("DROP TABLE IF EXISTS `searchable_texts`");
    }
}
