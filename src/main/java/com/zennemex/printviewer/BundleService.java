package com.zennemex.printviewer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * BundleService handles background tasks related to managing bundles.
 * 
 */
public class BundleService extends IntentService {

    /**
     * Each request runs on the single IntentService worker thread, one intent at a time, so this
     * service never interleaves two read-modify-write steps on a bundle row. State names are plain
     * strings compared with equals, so renaming one must be done everywhere, including in
     * receivers of the transition broadcast.
     */
    private static final String TAG = "BundleService";
    
    // Actions.
    private static final String ACTION_BUNDLE_REGISTER = "com.zennemex.dpc.action.BUNDLE_REGISTER";
    private static final String ACTION_BUNDLE_UNPACK = "com.zennemex.dpc.action.BUNDLE_UNPACK";
    private static final String ACTION_BUNDLE_PREPARE = "com.zennemex.dpc.action.BUNDLE_PREPARE";
    private static final String ACTION_BUNDLE_UPGRADE = "com.zennemex.dpc.action.BUNDLE_UPGRADE";
    private static final String ACTION_BUNDLE_DELETE = "com.zennemex.dpc.action.BUNDLE_DELETE"; 
    
    // Parameters
    private static final String EXTRA_BUNDLE_IDENTIFIER = "com.zennemex.dpc.extra.BUNDLE_IDENTIFIER";
    private static final String EXTRA_BUNDLE_PATH = "com.zennemex.dpc.extra.BUNDLE_PATH";
    
    // Broadcast events
    private static final String EVENT_BUNDLE_TRANSITION = "com.zennemex.dpc.action.EVENT_BUNDLE_TRANSITION";
    
    /**
     * Every transition broadcast carries the bundle id plus the state names before and after the
     * change.
     */
    private static final String EXTRA_STATE_FROM = "com.zennemex.dpc.extra.STATE_FROM";
    private static final String EXTRA_STATE_TO = "com.zennemex.dpc.extra.STATE_TO";
    
	// Static entry points:
    
    /**
     * Entry point for making the system aware of a bundle zip file on disk under the given ID.
     * If the bundle is already registered, this will update the registration to point to the
     * new file.  Either way the bundle moves to Packed.
     * @param context
     * @param bundleID
     * @param pathToBundleFile
     */
	public static void startRegister(Context context, String bundleID, String pathToBundleFile) {
		Intent intent = new Intent(context, BundleService.class);
		intent.setAction(ACTION_BUNDLE_REGISTER);
		intent.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
		intent.putExtra(EXTRA_BUNDLE_PATH, pathToBundleFile);
		context.startService(intent);
	}
    
	/**
	 * Entry point for requesting bundle unpacking to a temporary location.
	 * Unpack failure will result in the bundle state moving to Error.
	 * Success will cause the state to be Preparable.
	 * 
	 * @param context
	 * @param bundleID
	 */
    public static void startUnpack(Context context, String bundleID) {
        Intent intent = new Intent(context, BundleService.class);
        intent.setAction(ACTION_BUNDLE_UNPACK);
        intent.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
        context.startService(intent);
    }
    
    /**
     * Prepare an unpacked bundle to become active.  If no bundle is installed yet, the unpacked
     * bundle is moved into place and becomes Usable.
     * 
     * If a bundle is already installed, the manifests are compared: a different major version
     * makes the bundle DestructivelyUpgradable, a different minor version makes it
     * NondestructivelyUpgradable, and otherwise it stays Usable.
     * 
     * @param context
     * @param bundleID
     */
    public static void startPrepare(Context context, String bundleID) {
        Intent intent = new Intent(context, BundleService.class);
        intent.setAction(ACTION_BUNDLE_PREPARE);
        intent.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
        context.startService(intent);
    }

    /**
     * Replace an installed, upgradable bundle with its unpacked upgrade.  On success the bundle
     * becomes Usable, on failure it moves to Error.
     * 
     * @param context
     * @param bundleID
     */
    public static void startUpgrade(Context context, String bundleID) {
        Intent intent = new Intent(context, BundleService.class);
        intent.setAction(ACTION_BUNDLE_UPGRADE);
        intent.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
        context.startService(intent);
    }
    
    /**
	 * Delete a bundle, erasing its files and its registration from the system, if found.
	 * 
	 * If success occurs, the bundle will return to the Undiscovered state.
	 * 
	 * @param context
	 * @param bundleID
	 */
	public static void startDelete(Context context, String bundleID) {
		Intent intent = new Intent(context, BundleService.class);
		intent.setAction(ACTION_BUNDLE_DELETE);
		intent.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
		context.startService(intent);
	}
	
	private BundleDatabaseHelper dbHelper;

	public BundleService() {
		super("BundleService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here rather than in the constructor because the service has no usable Context
		// before onCreate.
		dbHelper = new BundleDatabaseHelper(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored. An intent with an unknown action matches no branch and does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_BUNDLE_REGISTER.equals(action)) {
			    final String bundleID = intent.getStringExtra(EXTRA_BUNDLE_IDENTIFIER);
			    final String bundlePath = intent.getStringExtra(EXTRA_BUNDLE_PATH);
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID); 
			    // No row yet: insert one in Packed with only the zip path set. The installed path
			    // and the unpacked path stay null.
			    if (bRec == null) {
			        //if BundleService doesn't know about the bundle, then do this
			        String fromState = "Undiscovered";
			        String toState = "Packed";
			        BundleRecord newEntry = new BundleRecord(bundleID, toState, null, bundlePath, null);
			        try {
                        db.beginTransaction();
                        BundleDatabaseHelper.insertBundle(db, newEntry);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
			        // The broadcast follows the transaction, so an exception while writing the row
			        // skips it.
			        broadcastTransition(bundleID, fromState, toState);
			    } else {
			        //Already registered: point the registration at the new file.
			        String fromState = bRec.state;
		        	try {
						db.beginTransaction();
						bRec.state = "Packed";
						bRec.tempPathPacked = bundlePath;
						BundleDatabaseHelper.updateBundle(db, bRec);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
						db.close();
					}
		        	broadcastTransition(bundleID, fromState, bRec.state);
			    }
			        	
			} else if (ACTION_BUNDLE_UNPACK.equals(action)) {
			    final String bundleID = intent.getStringExtra(EXTRA_BUNDLE_IDENTIFIER);
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID);
			    // Unpacking is accepted only from Packed. Any other state, or an unknown id, just
			    // logs.
			    if (bRec != null && bRec.state.equals("Packed")) {
			    	File tmpBundlesDir = getDir("tmp_bundles", MODE_PRIVATE);
			    	File tmpProductDir = new File(tmpBundlesDir, bundleID);
			    	String outPath = tmpProductDir.getAbsolutePath();
			    	// The canonical-path check rejects ids such as "../x" that would place the
			    	// unpack directory outside tmp_bundles.
			    	if (!isWithinDir(tmpBundlesDir, tmpProductDir)) {
			    		Log.e(TAG, "Bundle identifier does not name a directory inside the temporary bundle directory!");
			    		markError(bundleID);
			    		return;
			    	}
			    	// A directory left over from an earlier unpack of the same id is removed first,
			    	// so mkdirs fails only when the directory can't be made.
			    	FileUtils.deleteQuietly(tmpProductDir);
			    	if (!tmpProductDir.mkdirs()) {
			    		Log.e(TAG, "Unable to create temporary bundle unpack directory!");
			    		markError(bundleID);
			    		return;
			    	}
		        	// The row is committed as Unpacking before extraction starts, so an
		        	// interrupted extraction leaves the bundle in Unpacking rather than Packed.
		        	try {
						db.beginTransaction();
						bRec.state = "Unpacking";
						BundleDatabaseHelper.updateBundle(db, bRec);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
						db.close();
					}
		        	broadcastTransition(bundleID, "Packed", "Unpacking");
		        	
		        	// Every failure below is reported through the one caught exception type and
		        	// moves the bundle to Error. The unpack directory is removed so the next try
		        	// starts clean; the zip file and tempPathPacked are left as they were.
		        	try {
			        	new ZipFile(bRec.tempPathPacked).extractAll(outPath);
					} catch (ZipException e) {
						Log.e(TAG, "Unable to unpack bundle zip file: " + e.toString());
						FileUtils.deleteQuietly(tmpProductDir);
						markError(bundleID);
						return;
					}
		        	// The zip is removed only after a successful extraction. A failed delete only
		        	// logs, because tempPathPacked is cleared below either way.
		        	File zipPathDel = new File(bRec.tempPathPacked);
		        	if (!zipPathDel.delete()) {
		        		Log.w(TAG, "Unable to delete the temporary bundle zip file!");
		        	}
		        	// The database was closed after the Unpacking update, so it is fetched from
		        	// the helper again.
		        	SQLiteDatabase db2 = dbHelper.getWritableDatabase();
		        	// Clearing tempPathPacked and setting tempPathUnpacked in one update means a
		        	// Preparable row names its unpacked directory and no zip.
		        	bRec.state = "Preparable";
		        	bRec.tempPathPacked = null;
		        	bRec.tempPathUnpacked = outPath;
		        	try {
		        		db2.beginTransaction();
		        		BundleDatabaseHelper.updateBundle(db2, bRec);
		        		db2.setTransactionSuccessful();
		        	} finally {
		        		db2.endTransaction();
		        	}
		        	broadcastTransition(bundleID, "Unpacking", "Preparable");
			    } else {
			    	Log.w(TAG, "Requesting bundle unpack for bundle in invalid state!");
			    	Log.w(TAG, "Bundle row = " + bRec);
			    }

			} else if (ACTION_BUNDLE_PREPARE.equals(action)) {
			    final String bundleID = intent.getStringExtra(EXTRA_BUNDLE_IDENTIFIER);
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID);
			    if (bRec == null) {
			    	Log.w(TAG, "Requesting bundle preparation for unknown bundle!");
			    } else if (!bRec.state.equals("Preparable")) {
			    	Log.w(TAG, "Requesting bundle preparation for bundle in invalid state!");
			    } else {
			    	String registeredPath = bRec.path;
			    	String unpackedTempPath = bRec.tempPathUnpacked;
			    	// Which path fields are set decides the case. No installed path means a first
			    	// install, and both set means an upgrade candidate. Any other combination only
			    	// logs and leaves the state unchanged.
			    	if (registeredPath == null && unpackedTempPath != null) {
			    		//not an upgrade, so we can move it into place right now.
			    		try {
			    			File tmp = new File(unpackedTempPath);
			    			File bundleDir = getDir("bundles", MODE_PRIVATE);
			    			File movTarget = new File(bundleDir, bundleID);
			    			// Same containment check as for unpacking, this time against the
			    			// bundles directory.
			    			if (!isWithinDir(bundleDir, movTarget)) {
			    				throw new IOException("Bundle identifier does not name a directory inside the bundle directory");
			    			}
			    			FileUtils.moveDirectory(tmp, movTarget);
			    			
				        	try {
				        		db.beginTransaction();
				        		bRec.state = "Usable";
				        		bRec.path = movTarget.getAbsolutePath();
				        		bRec.tempPathUnpacked = null;
				        		BundleDatabaseHelper.updateBundle(db, bRec);
				        		db.setTransactionSuccessful();
				        	} finally {
				        		db.endTransaction();
				        		db.close();
				        	}
				        	broadcastTransition(bundleID, "Preparable", "Usable");
			    		} catch (IOException e) {
				    		Log.e(TAG, "Error while trying to move bundle into place during non-upgrade!");
				    		markError(bundleID);
			    		}
			    	} else if (registeredPath != null && unpackedTempPath != null) {
			    		//this is an upgrade
			    		//need compare the manifests
			    		PrintBundle existingBundle = new PrintBundle(bRec.path);
			    		PrintBundle testBundle = new PrintBundle(bRec.tempPathUnpacked);
			    		BundleManifest existingManifest = existingBundle.readManifest();
			    		BundleManifest testManifest = testBundle.readManifest();
			    		if (testManifest.majorVersion != existingManifest.majorVersion) {
			    			bRec.state = "DestructivelyUpgradable";
			    		} else if (testManifest.minorVersion != existingManifest.minorVersion) {
			    			bRec.state = "NondestructivelyUpgradable";
			    		} else {
			    			//same version, keep the installed bundle.
			    			bRec.state = "Usable";
			    		}
			    		try {
			    			db.beginTransaction();
			    			// For an unchanged version the unpacked copy is discarded. If removing
			    			// it throws IOException, the update is never committed, the stored row
			    			// keeps Preparable and its temp path, and no transition is broadcast.
			    			if (bRec.state.equals("Usable")) {
				    			FileUtils.deleteDirectory(new File(unpackedTempPath));
			    				bRec.tempPathUnpacked = null; //clear this in the database
			    			}
			    			BundleDatabaseHelper.updateBundle(db, bRec);
			    			db.setTransactionSuccessful();
			    		} catch (IOException e) {
			    			Log.w(TAG, "Unable to remove temp unpacked bundle directory!");
			    			return;
			    		} finally {
			    			db.endTransaction();
			    			db.close();
			    		}
			    		broadcastTransition(bundleID, "Preparable", bRec.state);
			    	} else {
			    		Log.w(TAG, "Bundle state indicates preparable, but path fields are null!");
			    	}
			    	
			    }

			} else if (ACTION_BUNDLE_UPGRADE.equals(action)) {
				final String bundleID = intent.getStringExtra(EXTRA_BUNDLE_IDENTIFIER);
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID);
			    if (bRec == null) {
			    	Log.w(TAG, "Requesting bundle upgrade for unknown bundle!.");
			    } else if (!bRec.state.equals("DestructivelyUpgradable") && !bRec.state.equals("NondestructivelyUpgradable")) {
			    	Log.w(TAG, "Requesting bundle upgrade, but bundle is not upgradable.");
			    } else {
			    	String registeredPath = bRec.path;
			    	String unpackedTempPath = bRec.tempPathUnpacked;
			    	if (registeredPath != null && unpackedTempPath != null) {
			    		File tmp = new File(registeredPath);
			    		File tmp2 = new File(unpackedTempPath);
			    		//clear out the old location first
			    		try {
				    		FileUtils.deleteDirectory(tmp);
				    		FileUtils.moveDirectory(tmp2, tmp);
			    		} catch (IOException e) {
			    			Log.e(TAG, "Error while trying to move bundle into place during upgrade!");
				    		markError(bundleID);
				    		return;
			    		}
			    			
			        	// Taken before the update so the broadcast tells which kind of upgrade was
			        	// applied.
			        	String fromState = bRec.state;
			        	try {
			        		db.beginTransaction();
			        		bRec.state = "Usable";
			        		bRec.tempPathUnpacked = null; //clear this in the database
			        		BundleDatabaseHelper.updateBundle(db, bRec);
			        		db.setTransactionSuccessful();
			        	} finally {
			        		db.endTransaction();
			        		db.close();
			        	}
			        	broadcastTransition(bundleID, fromState, "Usable");
			    	} else {
			    		Log.w(TAG, "Bundle state indicated upgradable, but path fields are null!");
			    	}
			    
			    }
			    
			} else if (ACTION_BUNDLE_DELETE.equals(action)) {
                final String bundleID = intent.getStringExtra(EXTRA_BUNDLE_IDENTIFIER);
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID);
			    if (bRec == null) {
			    	Log.w(TAG, "Requesting bundle delete for unknown bundle!");
			    } else {
			    	// Each cleanup step only logs its failure. The row is deleted and Undiscovered
			    	// is broadcast even if files remain on disk.
			    	if (null != bRec.path) {
			    		try {
			    			FileUtils.deleteDirectory(new File(bRec.path));
			    		} catch (IOException e) {
			    			Log.w(TAG, "Error during deletion of bundle directory during cleanup.");
			    		}
			    	}
			    	if (null != bRec.tempPathUnpacked) {
			    		try {
			    			FileUtils.deleteDirectory(new File(bRec.tempPathUnpacked));
			    		} catch (IOException e) {
			    			Log.w(TAG, "Error during deletion of temp bundle directory during cleanup.");
			    		}
			    	}
			    	if (null != bRec.tempPathPacked) {
			    		File tmp = new File(bRec.tempPathPacked);
			    		if (!tmp.delete()) {
			    			Log.w(TAG, "Error during deletion of temp bundle zip during cleanup.");
			    		}
			    	}

		        	String fromState = bRec.state;
		        	try {
		        		db.beginTransaction();
		        		BundleDatabaseHelper.deleteBundle(db, bRec);
		        		db.setTransactionSuccessful();
		        	} finally {
		        		db.endTransaction();
		        		db.close();
		        	}
		        	broadcastTransition(bundleID, fromState, "Undiscovered");
			    }
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
	 * The separator is appended so a sibling with a shared prefix fails: with base /d/tmp_bundles,
	 * /d/tmp_bundles/a passes but /d/tmp_bundles2/a does not. The base itself is rejected, and an
	 * IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void broadcastTransition(String bundleID, String fromState, String toState) {
		Intent out = new Intent();
		out.setAction(EVENT_BUNDLE_TRANSITION);
		out.putExtra(EXTRA_BUNDLE_IDENTIFIER, bundleID);
		out.putExtra(EXTRA_STATE_FROM, fromState);
		out.putExtra(EXTRA_STATE_TO, toState);
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);
	}
	
	/**
	 * Reads the row again, so fromState is the stored state rather than one the caller changed in
	 * memory. An unknown id is ignored without a broadcast.
	 */
	private void markError(String bundleID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    BundleRecord bRec = BundleDatabaseHelper.queryBundle(db, bundleID);
	    if (bRec != null) {
	    	String fromState = bRec.state;
		    try {
		    	db.beginTransaction();
		    	bRec.state = "Error";
				BundleDatabaseHelper.updateBundle(db, bRec);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
	    	broadcastTransition(bundleID, fromState, "Error");
	    }
	}
}
