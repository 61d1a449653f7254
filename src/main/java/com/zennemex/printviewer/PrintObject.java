/*
 * Holds a print object that Gson reads from JSON through its SerializedName fields. It is also
 * passed between Android components as a Parcelable. The three strings are written in a fixed
 * order, then contents and metadata as JSON text, and the private Parcel constructor must read
 * them back in that same order.
 */
package com.zennemex.printviewer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A "Print Object" in DPC: an id, a type, a presentation type, a collection of key-value
 * contents and metadata.
 */
public class PrintObject implements Parcelable  {

	@SerializedName("id")
	public String id;
	@SerializedName("metadata")
	public Map<String, Object> metadata;

	@SerializedName("type")
	String type;
	@SerializedName("presentation_type")
	String presentationType;
	@SerializedName("contents")
	Map<String, Object> contents;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(presentationType);
		Gson gson = new Gson();
		dest.writeString(gson.toJson(contents));
		dest.writeString(gson.toJson(metadata));
	}

    public static final Parcelable.Creator<PrintObject> CREATOR = new Parcelable.Creator<PrintObject>() {
         public PrintObject createFromParcel(Parcel in) {
             return new PrintObject(in);
         }
         
         public PrintObject[] newArray(int size) {
        	 return new PrintObject[size];
         }
    };
    
	private PrintObject(Parcel in) {
		id = in.readString();
		type = in.readString();
		presentationType = in.readString();
		Gson gson = new Gson();
		// With a raw Map.class, Gson rebuilds nested JSON as maps and lists and turns every number
		// into a Double, so a stored 3 comes back as 3.0.
		contents = gson.fromJson(in.readString(), Map.class);
		metadata = gson.fromJson(in.readString(), Map.class);
	}
}
