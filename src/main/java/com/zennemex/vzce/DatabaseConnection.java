/*
 * Opens the SQLite database named vzce at version 1 and fills it from the pages.sql asset when it
 * is first created. Every query goes through one helper that runs a single-parameter SQL statement
 * and copies each row into a map of column name to string. Callers open a connection, query it and
 * close it.
 */
package com.zennemex.vzce;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The earlier version's page data: pages, their HTML components and a fulltext table, created
 * once from the SQL asset pages.sql. Rows come back as maps keyed by column name.
 */
public class DatabaseConnection extends SQLiteOpenHelper {
	private final Context mContext;

	public DatabaseConnection(Context context) {
		super(context, "vzce", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try (InputStream input = mContext.getAssets().open("pages.sql")) {
			String script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
			// Statements are split where a semicolon ends a line, so "CREATE TABLE a(x);\nINSERT
			// INTO a VALUES(1);" runs as two execSQL calls; blank pieces, such as the text after
			// the last statement, are skipped.
			for (String statement : script.split(";\\s*\\n")) {
				if (!statement.trim().isEmpty()) {
					db.execSQL(statement);
				}
			}
		} catch (IOException e) {
			// An unreadable asset becomes an unchecked exception, so the first call that opens the
			// database fails with it.
			throw new IllegalStateException("Unable to read the page data", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Pages whose text matches the (wildcardized) query, with id and title. */
	public List<Map<String, Object>> search(String query) {
		return rows("SELECT pages.id, pages.title FROM page_texts JOIN pages ON pages.id = page_texts.page_id"
				+ " WHERE page_texts MATCH ? ORDER BY pages.title", query);
	}

	public boolean isHTML(String pageId) {
		List<Map<String, Object>> rows = rows("SELECT is_html FROM pages WHERE id = ?", pageId);
		// Values come back as strings, so is_html is compared with "1"; an unknown page id gives
		// false.
		return !rows.isEmpty() && "1".equals(rows.get(0).get("is_html"));
	}

	/** The HTML components of a page, in order, each under "content". */
	public List<Map<String, Object>> getComponents(String pageId) {
		return rows("SELECT content FROM components WHERE page_id = ? ORDER BY position", pageId);
	}

	/** A page's id, title and section. */
	public Map<String, Object> getInfo(String pageId) {
		List<Map<String, Object>> rows = rows("SELECT id, title, section FROM pages WHERE id = ?", pageId);
		// An unknown id gives an empty map, never null.
		return rows.isEmpty() ? new HashMap<String, Object>() : rows.get(0);
	}

	/** The pages below a page, with id and title. */
	public List<Map<String, Object>> getChildren(String pageId) {
		return rows("SELECT id, title FROM pages WHERE parent_id = ? ORDER BY position", pageId);
	}

	private List<Map<String, Object>> rows(String sql, String value) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Try-with-resources closes the cursor; the database itself stays open until close() is
		// called on this helper.
		try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { value })) {
			while (cursor.moveToNext()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every column is read with getString, so the maps hold only strings or null,
					// whatever the column type.
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
