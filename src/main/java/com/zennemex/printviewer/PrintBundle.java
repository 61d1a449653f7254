package com.zennemex.printviewer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Bundles in DPC are a directory of files.
 * 
 * They contain a directory of static served files, a manifest file and directory of Print Objects.
 */
public class PrintBundle implements Parcelable {

	/**
	 * A bundle is addressed only by its root directory. The static, objects and manifest paths are
	 * fixed names below it, and nothing here checks that they exist.
	 */
	private static final String TAG = "PrintBundle";

	private File objectsDir;
	private File manifestFile;
	
	// This will hold the root of the file bundle:
	private File rootDir;
	
	File staticDir;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order root, static, objects, manifest must match the reads in the Parcel
		// constructor.
		dest.writeString(rootDir.getAbsolutePath());
		dest.writeString(staticDir.getAbsolutePath());
		dest.writeString(objectsDir.getAbsolutePath());
		dest.writeString(manifestFile.getAbsolutePath());
	}

    public static final Parcelable.Creator<PrintBundle> CREATOR = new Parcelable.Creator<PrintBundle>() {
         public PrintBundle createFromParcel(Parcel in) {
             return new PrintBundle(in);
         }
         
         public PrintBundle[] newArray(int size) {
        	 return new PrintBundle[size];
         }
    };
	
    
    //Keep this private.
	private PrintBundle(Parcel in) {
		rootDir = new File(in.readString());
		staticDir = new File(in.readString());
		objectsDir = new File(in.readString());
		manifestFile = new File(in.readString());
	}

	// The root is assumed to be the root of a bundle.
    public PrintBundle(String root) {
    	rootDir = new File(root);
    	staticDir = new File(rootDir, "static");
    	objectsDir = new File(rootDir, "objects");
    	manifestFile = new File(rootDir, "manifest");
    }
	
    /**
     * Returns null when the manifest file is missing. Gson exceptions for malformed JSON are not
     * caught here.
     */
    public final BundleManifest readManifest() {
    	BundleManifest out = null;
    	try {
			FileReader inFile = new FileReader(manifestFile.getAbsolutePath());
			try {
				JsonReader reader = new JsonReader(inFile);
				Gson gson = new Gson();
				out = gson.fromJson(reader, BundleManifest.class);
			} finally {
				IOUtils.closeQuietly(inFile);
			}
		} catch (FileNotFoundException e1) {
			Log.d(TAG, "Manifest file not found in bundle!");
		}
		
    	return out;
    }
    
    public final PrintObject readObject(String printObjectID) {
		PrintObject out = null;
		try {
			File objectFile = new File(objectsDir, printObjectID);
			// Ids such as "../manifest" would resolve outside objects. They return null, just like
			// a missing file.
			if (!isWithinDir(objectsDir, objectFile)) {
				Log.d(TAG, "Object file is not inside the objects directory of the bundle!");
				return null;
			}
			FileReader inFile = new FileReader(objectFile.getAbsolutePath());
			try {
				JsonReader reader = new JsonReader(inFile);
				Gson gson = new Gson();
				out = gson.fromJson(reader, PrintObject.class);
			} finally {
				IOUtils.closeQuietly(inFile);
			}
		} catch (FileNotFoundException e1) {
			Log.d(TAG, "Object file not found in bundle!");
		}
		
		return out;
	}
    
    /**
     * The list of IDs in the objects directory.  They are supplied in no particular order.
     * 
     * @return The list of object filenames by their IDs.
     */
    public final List<String> listObjectNames() {
		List<String> out = new LinkedList<String>();
		// Every entry of objects is listed, directories included.
		for (File f : objectsDir.listFiles()) {
			out.add(f.getName());
		}
		return out;
	}
    
    /**
	 * Resolves a static URI of this bundle, returning a path to the file on the file system.
	 * The Uri scheme of this identifier is dpc, and its path has to start with /static and
	 * hold more than two segments.
	 * 
	 * Valid:  dpc:/static/css/bundle1.css
	 * 
	 * The returned file is not checked for existence.
	 * 
	 * @return A File pointing to the file in question, or null if this is an invalid request.
	 */
    public final File resolveStaticFile(Uri staticUri) {
		String scheme = staticUri.getScheme();
		List<String> segments = staticUri.getPathSegments();
		// The scheme check is case-sensitive and needs at least three segments: static, a
		// directory and a file name. dpc:/static/css/bundle1.css gives [static, css, bundle1.css]
		// and resolves to static/css/bundle1.css, while dpc:/static/a.css has two segments and
		// gives null.
		if (scheme.equals("dpc") && segments.size() > 2 && segments.get(0).equals("static")) {
			List<String> subpath = segments.subList(1, segments.size());
			File result = staticDir;
			for (String dirPart : subpath) {
				result = new File(result, dirPart);
			}
			// Uri decodes path segments, so an encoded ".." segment could otherwise climb out of
			// static.
			if (!isWithinDir(staticDir, result)) {
				return null;
			}
			return result;
		}
		return null;
	}

    /**
     * Same rule as in BundleService: the canonical target must lie strictly below the canonical
     * base.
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

}
