/*
 * Sets up the process at start: crash reporting, the presentation fragment factory, the search
 * indexer context, the Dutch text key and the item layouts. It also drives the one bundle it
 * manages toward a usable state. The startup registry check and a local broadcast receiver both
 * pass a bundle state to handleBundleState. That method asks BundleService for the next step
 * (unpack, prepare, upgrade, delete) or, when the bundle is missing, copies bundle.zip from the
 * assets and registers it. Any later transition broadcast for the bundle re-enters
 * handleBundleState, so one step can lead to the next until Usable. Usable broadcasts a usable
 * event and starts search indexing.
 */
package com.zennemex.acute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zennemex.printviewer.BundleDatabaseHelper;
import com.zennemex.printviewer.BundleRecord;
import com.zennemex.printviewer.BundleService;
import com.zennemex.printviewer.IndexBundleTask;
import com.zennemex.printviewer.ListObjectDisplayFragment;
import com.zennemex.printviewer.ObjectFragmentFactory;
import com.zennemex.printviewer.PagerObjectDisplayFragment;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.SearchIndexer;
import com.zennemex.printviewer.TextResolver;
import com.zennemex.printviewer.ViewTypeRegistry;
import com.zennemex.printviewer.WebObjectFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide setup: crash reporting, moving the single bundle "com.zennemex.books.ExampleBook"
 * through its states, and creating presentation fragments for print objects.
 */
public class AcuteApplication extends android.support.multidex.MultiDexApplication implements ObjectFragmentFactory.FragmentCreator {
  private Tracker analyticsTracker;

  private BroadcastReceiver bundleReceiver;
  /**
   * Set to true only by the Usable branch of handleBundleState; nothing here resets it.
   */
  boolean bundleUsable;

  /**
   * Counts the delete requests made for the Error state. It lives only as long as the process, so
   * a restart allows five more attempts.
   */
  private int retryCount;

  @Override
  public void onCreate() {
    super.onCreate();
    io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

    Log.d("AcuteApplication", "Starting up...");

    // Follow the state transitions of our bundle
    bundleReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.zennemex.dpc.action.EVENT_BUNDLE_TRANSITION")) {
          Bundle extras = intent.getExtras();
          String identifier = extras.getString("com.zennemex.dpc.extra.BUNDLE_IDENTIFIER");
          String fromState = extras.getString("com.zennemex.dpc.extra.STATE_FROM");
          String toState = extras.getString("com.zennemex.dpc.extra.STATE_TO");
          if (identifier.equals("com.zennemex.books.ExampleBook")) {
            Log.d("AcuteApplication", "Received bundle state change: " + fromState + " -> " + toState);
            handleBundleState(toState);
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zennemex.dpc.action.EVENT_BUNDLE_TRANSITION");
    // Registered before the registry check below, so transitions that follow the requests made by
    // that check can reach the receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(bundleReceiver, filter);

    // Let this application create the presentation fragments
    ObjectFragmentFactory.getInstance().fragmentCreator = this;

    // We do this to index our search
    SearchIndexer.getInstance().context = this;

    // Check whether we should register the bundle
    Log.d("AcuteApplication", "Checking for presence of our bundle in the registry...");
    BundleDatabaseHelper databaseHelper = new BundleDatabaseHelper(this);
    SQLiteDatabase database = databaseHelper.getReadableDatabase();
    try {
      // There are three cases. No record means the bundle was never registered, so it is copied
      // in. A Usable bundle after an app version change is copied and registered again. Any other
      // record continues from its stored state. Because of the &&, the version is read and
      // recorded only when the state is Usable, so a change made while the bundle is, for example,
      // Packed is still reported on a later start once it is Usable.
      BundleRecord record = BundleDatabaseHelper.queryBundle(database, "com.zennemex.books.ExampleBook");
      if (record == null) {
        Log.d("AcuteApplication", "Bundle should be created!");
        // Records this version, so the next start of the same version upgrades nothing.
        hasVersionChanged();
        copyBundleFromAssets();
      } else if (record.state.equals("Usable") && hasVersionChanged()) {
        Log.d("AcuteApplication", "Bundle should tried to be upgraded!");
        copyBundleFromAssets();
      } else {
        Log.d("AcuteApplication", "No bundle upgrade necessary!");
        handleBundleState(record.state);
      }
    } finally {
      // Closed even if the query throws; handleBundleState opens its own connection when it needs
      // the record.
      database.close();
    }

    // We'll just be using the Dutch bundle as default:
    TextResolver.getInstance().key = "nl_NL";

    // Register the layouts and view ids of our item types
    ViewTypeRegistry viewTypeRegistry = ViewTypeRegistry.getInstance();
    // Each item type name maps to a layout and, for each field name, to the view ID inside that
    // layout that shows the field; AboutFooter gets a layout but no field views.
    viewTypeRegistry.registerLayout("com.zennemex.acute.StandardHeader", R.layout.item_standard_header);
    viewTypeRegistry.registerViewId("com.zennemex.acute.StandardHeader", "title", R.id.title_text_view);
    viewTypeRegistry.registerLayout("com.zennemex.acute.StandardCell", R.layout.item_standard_cell);
    viewTypeRegistry.registerViewId("com.zennemex.acute.StandardCell", "chapter", R.id.chapter_text_view);
    viewTypeRegistry.registerViewId("com.zennemex.acute.StandardCell", "title", R.id.title_text_view);
    viewTypeRegistry.registerLayout("com.zennemex.acute.AboutHeader", R.layout.item_about_header);
    viewTypeRegistry.registerViewId("com.zennemex.acute.AboutHeader", "title", R.id.title_text_view);
    viewTypeRegistry.registerLayout("com.zennemex.acute.AboutFooter", R.layout.item_about_footer);
  }

  /**
   * synchronized so that two concurrent first calls cannot create two trackers.
   */
  public final synchronized Tracker getTracker() {
    if (analyticsTracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      analyticsTracker = analytics.newTracker();
    }
    return analyticsTracker;
  }

  /**
   * Maps a bundle state to its next step; every BundleService request names the same identifier.
   * Unknown states are only logged and leave the bundle where it is.
   */
  private void handleBundleState(String state) {
    if (state.equals("Packed")) {
      Log.d("AcuteApplication", "Requesting unpack of bundle");
      BundleService.startUnpack(this, "com.zennemex.books.ExampleBook");
    } else if (state.equals("Preparable")) {
      Log.d("AcuteApplication", "Requesting prepare of bundle");
      BundleService.startPrepare(this, "com.zennemex.books.ExampleBook");
    } else if (state.equals("NondestructivelyUpgradable") || state.equals("DestructivelyUpgradable")) {
      Log.d("AcuteApplication", "Requesting upgrade of bundle");
      BundleService.startUpgrade(this, "com.zennemex.books.ExampleBook");
    } else if (state.equals("Usable")) {
      bundleUsable = true;
      Intent intent = new Intent();
      intent.setAction("com.zennemex.dpc.action.EVENT_USABLE");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

      // Index the bundle for search in the background
      BundleDatabaseHelper databaseHelper = new BundleDatabaseHelper(this);
      // Reads the registry record again to get the bundle's path on disk. This runs on the calling
      // thread; only the indexing goes to the background.
      SQLiteDatabase database = databaseHelper.getReadableDatabase();
      BundleRecord record = BundleDatabaseHelper.queryBundle(database, "com.zennemex.books.ExampleBook");
      database.close();
      PrintBundle bundle = new PrintBundle(record.path);
      SearchIndexer indexer = SearchIndexer.getInstance();
      new IndexBundleTask(indexer, bundle).execute();
    } else if (state.equals("Undiscovered")) {
      copyBundleFromAssets();
    } else if (state.equals("Error")) {
      // A retryCount from 0 to 4 each triggers a delete, so five deletes are requested; a sixth
      // Error only logs at error level and stops.
      if (retryCount < 5) {
        Crashlytics.log(Log.WARN, "AcuteApplication", "Bundle error state! Retry count: " + retryCount);
        retryCount++;
        BundleService.startDelete(this, "com.zennemex.books.ExampleBook");
      } else {
        Crashlytics.log(Log.ERROR, "AcuteApplication", "Bundle error retry count exceeded! Bailing... :-(");
      }
    } else {
      Log.d("AcuteApplication", "Unhandled bundle state: " + state);
    }
  }

  // Returns whether the app version differs from the one of the last launch, and records the current one
  private boolean hasVersionChanged() {
    String version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // If the package info cannot be read, the version counts as changed and nothing is recorded.
      return true;
    }
    SharedPreferences preferences = getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
    String lastVersion = preferences.getString("last_launch_version", "");
    // Example: if the stored value is X and the running version is Y, Y is stored and true is
    // returned; the next call then finds Y and returns false.
    if (!version.equals(lastVersion)) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("last_launch_version", version);
      editor.commit();
      return true;
    }
    return false;
  }

  private void copyBundleFromAssets() {
    // The asset copy runs off the main thread; onPostExecute runs back on the main thread and
    // starts registration only when a file was produced.
    new AsyncTask<Void, Void, File>() {
      @Override
      protected final File doInBackground(Void... arguments) {
        return copyBundle();
      }

      @Override
      protected final void onPostExecute(File file) {
        if (file != null) {
          String path = file.getAbsolutePath();
          BundleService.startRegister(AcuteApplication.this, "com.zennemex.books.ExampleBook", path);
        }
      }

      private File copyBundle() {
        // Copy the zip from the assets into the cache
        File file;
        try {
          InputStream input = getAssets().open("bundle.zip");
          // The cache path is the same every time, so each copy replaces the previous zip. On an
          // IOException, null is returned and no register request follows.
          file = new File(getCacheDir(), "bundle.zip");
          org.apache.commons.io.FileUtils.copyInputStreamToFile(input, file);
        } catch (IOException e) {
          Log.e("AcuteApplication", "Unable to copy bundle zip from APK: " + e.toString());
          file = null;
        }
        return file;
      }
    }.execute();
  }

  @Override
  public final Fragment create(String identifier, PrintBundle bundle, PrintObject object) {
    // Returns null for any identifier other than these three presentation identifiers.
    if (identifier.equals("com.zennemex.common.ListPresentation")) {
      return ListObjectDisplayFragment.newInstance(bundle, object);
    } else if (identifier.equals("com.zennemex.common.WebViewPresentation")) {
      return WebObjectFragment.newInstance(bundle, object);
    } else if (identifier.equals("com.zennemex.common.PagePresentation")) {
      return PagerObjectDisplayFragment.newInstance(bundle, object);
    } else {
      return null;
    }
  }
}
