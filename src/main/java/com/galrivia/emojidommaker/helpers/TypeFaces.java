package com.galrivia.emojidommaker.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypeFaces {

	/**
	 * Typefaces are cached per asset path for the life of the process because creating one from an
	 * asset loads the font file each time.
	 */
	private static final Hashtable<String, Typeface> cache = new Hashtable<>();

	/**
	 * The check and the put are separate calls, so two threads may both create the typeface; the
	 * last put wins.
	 */
	public static Typeface get(Context c, String assetPath) {
		// Checks if the typefaces exists in the hashtable
		if (!cache.containsKey(assetPath)) {
			// If it doesn't exist it creates and adds it, otherwise it gets
			// it from the cache
			Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
			cache.put(assetPath, t);
		}
		return cache.get(assetPath);
	}

}
