package com.zennemex.printviewer;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The Bundle Manifest, read from the manifest file of a bundle.
 */
public class BundleManifest {

	/**
	 * The ID of this bundle.
	 */
	@SerializedName("id")
	public String id;
	
	/**
	 * A version field missing from the manifest stays 0. Prepare compares both versions only for
	 * inequality.
	 */
	@SerializedName("major_version")
	int majorVersion;
	
	@SerializedName("minor_version")
	int minorVersion;
	
	/**
	 * The list of languages supported by this Bundle.
	 */
	@SerializedName("languages")
	List<String> languages;
	

	@SerializedName("settings")
	public Map<String, Object> settings;
	
	
}
