package com.pelrorel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DxPreferenceHelper {
	private static final String PREF_NAME = "dx_preference";

	private SharedPreferences pref;

	public DxPreferenceHelper(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return pref.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		pref.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value) {
		pref.edit().putString(key, value).commit();
	}
}
