/*
 * Builds an ImageView in code and decodes the named asset image into it synchronously, while the
 * view is being created.
 */
package com.zennemex.vzce;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows the image named by the "image" argument, from the assets' webroot/images. */
public class ImageFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView view = new ImageView(getActivity());
		String name = getArguments().getString("image");
		// The stream is closed after decoding, whether or not decoding succeeds.
		try (InputStream input = getActivity().getAssets().open("webroot/images/" + name)) {
			view.setImageBitmap(BitmapFactory.decodeStream(input));
		} catch (IOException e) {
			// A missing image is only logged; the fragment still returns an empty ImageView
			// instead of failing.
			Log.w("ImageFragment", "Image not found: " + name);
		}
		return view;
	}
}
