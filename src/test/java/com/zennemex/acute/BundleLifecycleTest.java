/*
 * Drives the app's bundle registration through BundleService under Robolectric and checks the
 * results from outside: state transitions and SEARCH_USABLE counts arriving as local broadcasts,
 * the registry row, the search index and the files on disk. Each test starts with the shipped
 * bundle installed and indexed. The helpers build variant zips from the bundle sources, start a
 * registration and run the host until a fresh SEARCH_USABLE arrives. restart makes the
 * application's start-up logic run again, as a new process would.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.zennemex.printviewer.BundleDatabaseHelper;
import com.zennemex.printviewer.BundleRecord;
import com.zennemex.printviewer.BundleService;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.SearchDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The bundle's install, upgrade and error recovery, as the app drives them. */
public class BundleLifecycleTest extends AppTest {
    /**
     * Used for every registry and index lookup and as the name of the installed and temporary
     * directories.
     */
    private static final String ID = "com.zennemex.books.ExampleBook";

    private final AcuteApplication app = (AcuteApplication) RuntimeEnvironment.getApplication();
    private final List<String> transitions = new ArrayList<>();
    /**
     * Counts SEARCH_USABLE broadcasts since the test began; registerAndSettle compares it with an
     * earlier snapshot.
     */
    private int searchUsableCount;

    @Before
    public void listenAndInstall() {
        // The listener is registered first, so the install's own broadcasts are counted.
        listen();
        Host.installBundle();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.zennemex.dpc.action.EVENT_BUNDLE_TRANSITION");
        filter.addAction("com.zennemex.dpc.action.SEARCH_USABLE");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are told apart by suffix; each transition is recorded as "from -> to",
                // such as "Packed -> Unpacking".
                if (intent.getAction().endsWith("SEARCH_USABLE")) {
                    searchUsableCount++;
                } else {
                    transitions.add(intent.getStringExtra("com.zennemex.dpc.extra.STATE_FROM") + " -> "
                            + intent.getStringExtra("com.zennemex.dpc.extra.STATE_TO"));
                }
            }
        }, filter);
    }

    /** The app's next start, in a new process. */
    private void restart() throws Exception {
        // reset drops the broadcast manager that held the old receiver, which is why listen runs
        // again; transitions are cleared so that only the new start's transitions are seen.
        Host.reset();
        transitions.clear();
        app.onCreate();
        listen();
    }

    private BundleRecord record() {
        // A fresh helper on each call, closed in finally, so no connection stays open between
        // steps or tests.
        SQLiteDatabase db = new BundleDatabaseHelper(app).getReadableDatabase();
        try {
            return BundleDatabaseHelper.queryBundle(db, ID);
        } finally {
            db.close();
        }
    }

    private List<String> search(String query) {
        SQLiteDatabase db = new SearchDatabase(app).getReadableDatabase();
        try {
            return SearchDatabase.searchObjects(db, ID, query);
        } finally {
            db.close();
        }
    }

    /** Zips the shipped bundle files, with the given files' contents replaced. */
    private String zip(Map<String, String> replaced) throws Exception {
        // A relative path resolves against the working directory, so the tests must run from the
        // module root.
        Path root = Paths.get("src/main/bundle");
        File zip = File.createTempFile("bundle", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the bundle root, such as "manifest" or
                // "static/texts/chapter2-1.txt"; these are also the keys of replaced.
                String name = root.relativize(file).toString();
                out.putNextEntry(new ZipEntry(name));
                // A replaced entry is written as UTF-8 text; every other entry is copied byte for
                // byte.
                out.write(replaced.containsKey(name) ? replaced.get(name).getBytes("UTF-8") : Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return zip.getAbsolutePath();
    }

    private String manifest(int major, int minor) throws Exception {
        // Plain text replacement on the shipped manifest: manifest(1, 1) leaves the major version
        // at 1 and turns the minor version from 0 into 1. If the shipped text lacks these exact
        // fragments, it comes back unchanged.
        return new String(Files.readAllBytes(Paths.get("src/main/bundle/manifest")), "UTF-8")
                .replace("\"major_version\": 1", "\"major_version\": " + major)
                .replace("\"minor_version\": 0", "\"minor_version\": " + minor);
    }

    private void registerAndSettle(String zip) {
        transitions.clear();
        // The snapshot is taken before the request, so only a SEARCH_USABLE that follows this
        // registration ends the wait; runUntil's result is ignored, so a timeout shows up in the
        // later assertions.
        int before = searchUsableCount;
        BundleService.startRegister(app, ID, zip);
        Host.runUntil(() -> searchUsableCount > before, 30000);
    }

    @Test
    public void firstStartInstallsAndIndexesTheBundle() {
        // Relies only on the install from the @Before method.
        BundleRecord record = record();
        assertEquals("Usable", record.state);
        assertTrue(app.bundleUsable);
        assertEquals(new File(app.getDir("bundles", Context.MODE_PRIVATE), ID).getAbsolutePath(), record.path);
        assertTrue(new File(record.path, "objects/chapter1").isFile());
        assertNull(record.tempPathPacked);
        assertEquals(Collections.singletonList("chapter1"), search("ademfreq"));
        // Only searchable sections are indexed
        assertTrue(search("masker").isEmpty());
        // Every cursor that the registry and the index opened is closed again
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // Each leak report's stack trace becomes the failure message; only leaks created
            // through CursorWindow from printviewer code count.
            String opened = Arrays.toString(open.getStackTrace());
            assertFalse(opened, opened.contains("CursorWindow") && opened.contains("printviewer"));
        }
    }

    @Test
    public void otherVersionsUpgradeAndReindex() throws Exception {
        // Version 1.1 with new chapter2 text: a minor bump takes the nondestructive path, and the
        // new word becomes searchable.
        registerAndSettle(zip(Map.of("manifest", manifest(1, 1),
                "static/texts/chapter2-1.txt", "Nieuwe tekst over hartritme.")));
        assertTrue(transitions.contains("Preparable -> NondestructivelyUpgradable"));
        assertTrue(transitions.contains("NondestructivelyUpgradable -> Usable"));
        assertEquals(Collections.singletonList("chapter2"), search("hartritme"));

        // Version 2.0 changes only the manifest, so chapter2's text is the shipped file again; the
        // word from the 1.1 zip must vanish, which shows that the index was rebuilt.
        registerAndSettle(zip(Map.of("manifest", manifest(2, 0))));
        assertTrue(transitions.contains("DestructivelyUpgradable -> Usable"));
        BundleRecord record = record();
        assertEquals("Usable", record.state);
        assertNull(record.tempPathUnpacked);
        assertEquals(ID, new PrintBundle(record.path).readManifest().id);
        assertTrue(search("hartritme").isEmpty());
    }

    @Test
    public void sameVersionAfterAnAppUpdateStaysUsableWithoutTempCopies() throws Exception {
        // Storing "0.9" as the last launch version is what makes the restart below re-register the
        // shipped bundle, as the asserted transitions show.
        app.getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE).edit().putString("last_launch_version", "0.9").commit();
        // A directory left behind by an unpack that never finished is cleared by the next one
        File leftover = new File(app.getDir("tmp_bundles", Context.MODE_PRIVATE), ID);
        assertTrue(new File(leftover, "objects").mkdirs());
        restart();
        Host.runUntil(() -> transitions.contains("Preparable -> Usable"), 30000);
        // The same version goes straight from Preparable to Usable, with no upgrade state in
        // between.
        assertEquals(List.of("Usable -> Packed", "Packed -> Unpacking", "Unpacking -> Preparable",
                "Preparable -> Usable"), transitions);
        assertNull(record().tempPathUnpacked);
        // Both temporary copies, the unpacked directory and the cached zip, are gone once the
        // bundle is Usable.
        assertFalse(new File(app.getDir("tmp_bundles", Context.MODE_PRIVATE), ID).exists());
        assertFalse(new File(app.getCacheDir(), "bundle.zip").exists());

        // The first restart stored the launch version, so this one registers nothing and only logs
        // that no upgrade is needed.
        restart();
        assertTrue(ShadowLog.getLogsForTag("AcuteApplication").stream()
                .anyMatch(item -> item.msg.equals("No bundle upgrade necessary!")));
    }

    @Test
    public void brokenZipIsDeletedAndTheShippedBundleInstalledAgain() throws Exception {
        byte[] shipped = Files.readAllBytes(Paths.get(zip(Map.of())));
        File broken = File.createTempFile("broken", ".zip");
        // Keeps the first third of the shipped zip's bytes, for example 3,000 of 9,000, so
        // unpacking fails.
        Files.write(broken.toPath(), Arrays.copyOf(shipped, shipped.length / 3));
        registerAndSettle(broken.getAbsolutePath());

        // After Error the bundle returns to Undiscovered and the shipped bundle is packed and
        // unpacked again; registerAndSettle returns only after that recovery's SEARCH_USABLE.
        assertEquals(List.of("Usable -> Packed", "Packed -> Unpacking", "Unpacking -> Error",
                "Error -> Undiscovered", "Undiscovered -> Packed", "Packed -> Unpacking",
                "Unpacking -> Preparable", "Preparable -> Usable"), transitions);
        assertEquals("Usable", record().state);
        assertFalse(new File(app.getDir("tmp_bundles", Context.MODE_PRIVATE), ID).exists());
        assertEquals(Collections.singletonList("chapter1"), search("ademfreq"));
    }

    @Test
    public void moveFailingOnEveryTryStopsAfterFiveDeletes() throws Exception {
        // Once the broken zip's Error has deleted the installed bundle, a file takes its place,
        // so every reinstall fails to move the unpacked bundle there
        File installed = new File(app.getDir("bundles", Context.MODE_PRIVATE), ID);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Runs on every transition; while the installed directory still exists,
                    // createNewFile returns false and changes nothing.
                    installed.createNewFile();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("com.zennemex.dpc.action.EVENT_BUNDLE_TRANSITION"));
        File broken = File.createTempFile("broken", ".zip");
        Files.write(broken.toPath(), "geen zip".getBytes("UTF-8"));
        // Drops the install's transitions, so the list starts with this registration.
        transitions.clear();
        BundleService.startRegister(app, ID, broken.getAbsolutePath());
        // Waits for the application's give-up log rather than for a broadcast, with a longer limit
        // to cover the repeated tries.
        Host.runUntil(() -> ShadowLog.getLogsForTag("AcuteApplication").stream()
                .anyMatch(item -> item.msg.contains("retry count exceeded")), 60000);

        assertEquals(List.of("Usable -> Packed", "Packed -> Unpacking", "Unpacking -> Error",
                "Error -> Undiscovered"), transitions.subList(0, 4));
        // Five failed moves and five returns to Undiscovered in all, counting the one after the
        // first unpack error; the registry is left in Error.
        assertEquals(5, Collections.frequency(transitions, "Preparable -> Error"));
        assertEquals(5, Collections.frequency(transitions, "Error -> Undiscovered"));
        assertEquals("Error", record().state);
    }
}
