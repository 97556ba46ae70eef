/*
 * Stand-in for the PreferenceObfuscator of Google Play's licensing library, which no package
 * registry serves: SharedPreferences whose values are stored through an AESObfuscator.
 */
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
	private final SharedPreferences preferences;
	private final AESObfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	public void put(String key, String value) {
		if (editor == null)
			editor = preferences.edit();
		editor.putString(key, obfuscator.obfuscate(value, key));
	}

	/** The stored value, or defValue when there is none or it does not decrypt. */
	public String getString(String key, String defValue) {
		String value = preferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return obfuscator.unobfuscate(value, key);
		} catch (ValidationException e) {
			return defValue;
		}
	}

	/**
	 * Writes all pending puts in one commit; the licensing library names this method commit.
	 */
	public void save() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
