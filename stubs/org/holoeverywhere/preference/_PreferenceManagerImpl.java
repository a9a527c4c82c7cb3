/*
 * Stand-in for HoloEverywhere's preference framework (the class that its PreferenceManagerHelper
 * loads by name), which the served HoloEverywhere jar leaves out. It wraps the platform's
 * SharedPreferences of the same name in HoloEverywhere's SharedPreferences interface; the typed
 * sets and JSON values are kept as platform string sets and strings.
 */
package org.holoeverywhere.preference;

import android.content.Context;
import android.os.Bundle;

import org.holoeverywhere.HoloEverywhere.PreferenceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Backs HoloEverywhere's SharedPreferences interface with the platform store of the same name and
 * mode, fetched through the HoloEverywhere Application's superGetSharedPreferences when the
 * application context is one. Wrapper and WrapperEditor forward calls, first turning a resource id
 * key into that resource's entry name. Float, int and long sets are stored as string sets of
 * String.valueOf each element and parsed back on read; JSON values are stored as text, and text
 * that does not parse reads as the default. HoloEverywhere listeners are wrapped in platform
 * listeners kept in a map, so unregistering the same listener finds its wrapper.
 */
public class _PreferenceManagerImpl implements PreferenceManagerHelper.PreferenceManagerImpl {

	@Override
	public SharedPreferences getDefaultSharedPreferences(Context context, PreferenceImpl impl) {
		return wrap(context, impl, context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	@Override
	public int obtainThemeTag() {
		return 0;
	}

	@Override
	public SharedPreferences wrap(Context context, PreferenceImpl impl, String name, int mode) {
		Context base = context.getApplicationContext() instanceof org.holoeverywhere.app.Application
				? context.getApplicationContext() : context;
		android.content.SharedPreferences prefs = base instanceof org.holoeverywhere.app.Application
				? ((org.holoeverywhere.app.Application) base).superGetSharedPreferences(name, mode)
				: context.getSharedPreferences(name, mode);
		return new Wrapper(context, prefs);
	}

	private static <T> Set<String> toStrings(Set<T> values) {
		if (values == null) {
			return null;
		}
		Set<String> strings = new HashSet<String>();
		for (T value : values) {
			strings.add(String.valueOf(value));
		}
		return strings;
	}

	private static class Wrapper implements SharedPreferences {
		private final Context mContext;
		private final android.content.SharedPreferences mPrefs;
		private final Map<OnSharedPreferenceChangeListener, android.content.SharedPreferences.OnSharedPreferenceChangeListener> mListeners =
				new HashMap<OnSharedPreferenceChangeListener, android.content.SharedPreferences.OnSharedPreferenceChangeListener>();

		Wrapper(Context context, android.content.SharedPreferences prefs) {
			mContext = context;
			mPrefs = prefs;
		}

		@Override public String makeNameById(int id) { return mContext.getResources().getResourceEntryName(id); }
		@Override public boolean contains(int id) { return contains(makeNameById(id)); }
		@Override public boolean contains(String key) { return mPrefs.contains(key); }
		@Override public Editor edit() { return new WrapperEditor(this, mPrefs.edit()); }
		@Override public Map<String, ?> getAll() { return mPrefs.getAll(); }
		@Override public boolean getBoolean(int id, boolean defValue) { return getBoolean(makeNameById(id), defValue); }
		@Override public boolean getBoolean(String key, boolean defValue) { return mPrefs.getBoolean(key, defValue); }
		@Override public float getFloat(int id, float defValue) { return getFloat(makeNameById(id), defValue); }
		@Override public float getFloat(String key, float defValue) { return mPrefs.getFloat(key, defValue); }
		@Override public int getInt(int id, int defValue) { return getInt(makeNameById(id), defValue); }
		@Override public int getInt(String key, int defValue) { return mPrefs.getInt(key, defValue); }
		@Override public long getLong(int id, long defValue) { return getLong(makeNameById(id), defValue); }
		@Override public long getLong(String key, long defValue) { return mPrefs.getLong(key, defValue); }
		@Override public String getString(int id, String defValue) { return getString(makeNameById(id), defValue); }
		@Override public String getString(String key, String defValue) { return mPrefs.getString(key, defValue); }
		@Override public Set<String> getStringSet(int id, Set<String> defValue) { return getStringSet(makeNameById(id), defValue); }
		@Override public Set<String> getStringSet(String key, Set<String> defValue) { return mPrefs.getStringSet(key, defValue); }

		@Override public Set<Float> getFloatSet(int id, Set<Float> defValue) { return getFloatSet(makeNameById(id), defValue); }
		@Override public Set<Float> getFloatSet(String key, Set<Float> defValue) {
			Set<String> strings = mPrefs.getStringSet(key, null);
			if (strings == null) return defValue;
			Set<Float> values = new HashSet<Float>();
			for (String s : strings) values.add(Float.valueOf(s));
			return values;
		}
		@Override public Set<Integer> getIntSet(int id, Set<Integer> defValue) { return getIntSet(makeNameById(id), defValue); }
		@Override public Set<Integer> getIntSet(String key, Set<Integer> defValue) {
			Set<String> strings = mPrefs.getStringSet(key, null);
			if (strings == null) return defValue;
			Set<Integer> values = new HashSet<Integer>();
			for (String s : strings) values.add(Integer.valueOf(s));
			return values;
		}
		@Override public Set<Long> getLongSet(int id, Set<Long> defValue) { return getLongSet(makeNameById(id), defValue); }
		@Override public Set<Long> getLongSet(String key, Set<Long> defValue) {
			Set<String> strings = mPrefs.getStringSet(key, null);
			if (strings == null) return defValue;
			Set<Long> values = new HashSet<Long>();
			for (String s : strings) values.add(Long.valueOf(s));
			return values;
		}
		@Override public JSONArray getJSONArray(int id, JSONArray defValue) { return getJSONArray(makeNameById(id), defValue); }
		@Override public JSONArray getJSONArray(String key, JSONArray defValue) {
			try {
				String s = mPrefs.getString(key, null);
				return s == null ? defValue : new JSONArray(s);
			} catch (JSONException e) {
				return defValue;
			}
		}
		@Override public JSONObject getJSONObject(int id, JSONObject defValue) { return getJSONObject(makeNameById(id), defValue); }
		@Override public JSONObject getJSONObject(String key, JSONObject defValue) {
			try {
				String s = mPrefs.getString(key, null);
				return s == null ? defValue : new JSONObject(s);
			} catch (JSONException e) {
				return defValue;
			}
		}

		@Override public void registerOnSharedPreferenceChangeListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener listener) { mPrefs.registerOnSharedPreferenceChangeListener(listener); }
		@Override public void unregisterOnSharedPreferenceChangeListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener listener) { mPrefs.unregisterOnSharedPreferenceChangeListener(listener); }
		@Override public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
			android.content.SharedPreferences.OnSharedPreferenceChangeListener platform = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(android.content.SharedPreferences prefs, String key) {
					listener.onSharedPreferenceChanged(Wrapper.this, key);
				}
			};
			mListeners.put(listener, platform);
			mPrefs.registerOnSharedPreferenceChangeListener(platform);
		}
		@Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			android.content.SharedPreferences.OnSharedPreferenceChangeListener platform = mListeners.remove(listener);
			if (platform != null) mPrefs.unregisterOnSharedPreferenceChangeListener(platform);
		}

		@Override public void setDefaultValues(Bundle bundle) {
			Editor editor = edit();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (contains(key)) continue;
				if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
				else if (value instanceof Integer) editor.putInt(key, (Integer) value);
				else if (value instanceof Long) editor.putLong(key, (Long) value);
				else if (value instanceof Float) editor.putFloat(key, (Float) value);
				else if (value != null) editor.putString(key, value.toString());
			}
			editor.commit();
		}
	}

	private static class WrapperEditor implements SharedPreferences.Editor {
		private final Wrapper mOwner;
		private final android.content.SharedPreferences.Editor mEditor;

		WrapperEditor(Wrapper owner, android.content.SharedPreferences.Editor editor) {
			mOwner = owner;
			mEditor = editor;
		}

		@Override public void apply() { mEditor.apply(); }
		@Override public boolean commit() { return mEditor.commit(); }
		@Override public SharedPreferences.Editor clear() { mEditor.clear(); return this; }
		@Override public SharedPreferences.Editor remove(int id) { return remove(mOwner.makeNameById(id)); }
		@Override public SharedPreferences.Editor remove(String key) { mEditor.remove(key); return this; }
		@Override public SharedPreferences.Editor putBoolean(int id, boolean value) { return putBoolean(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putBoolean(String key, boolean value) { mEditor.putBoolean(key, value); return this; }
		@Override public SharedPreferences.Editor putFloat(int id, float value) { return putFloat(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putFloat(String key, float value) { mEditor.putFloat(key, value); return this; }
		@Override public SharedPreferences.Editor putInt(int id, int value) { return putInt(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putInt(String key, int value) { mEditor.putInt(key, value); return this; }
		@Override public SharedPreferences.Editor putLong(int id, long value) { return putLong(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putLong(String key, long value) { mEditor.putLong(key, value); return this; }
		@Override public SharedPreferences.Editor putString(int id, String value) { return putString(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putString(String key, String value) { mEditor.putString(key, value); return this; }
		@Override public SharedPreferences.Editor putStringSet(int id, Set<String> value) { return putStringSet(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putStringSet(String key, Set<String> value) { mEditor.putStringSet(key, value); return this; }
		@Override public SharedPreferences.Editor putFloatSet(int id, Set<Float> value) { return putFloatSet(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putFloatSet(String key, Set<Float> value) { mEditor.putStringSet(key, toStrings(value)); return this; }
		@Override public SharedPreferences.Editor putIntSet(int id, Set<Integer> value) { return putIntSet(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putIntSet(String key, Set<Integer> value) { mEditor.putStringSet(key, toStrings(value)); return this; }
		@Override public SharedPreferences.Editor putLongSet(int id, Set<Long> value) { return putLongSet(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putLongSet(String key, Set<Long> value) { mEditor.putStringSet(key, toStrings(value)); return this; }
		@Override public SharedPreferences.Editor putJSONArray(int id, JSONArray value) { return putJSONArray(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putJSONArray(String key, JSONArray value) { mEditor.putString(key, value == null ? null : value.toString()); return this; }
		@Override public SharedPreferences.Editor putJSONObject(int id, JSONObject value) { return putJSONObject(mOwner.makeNameById(id), value); }
		@Override public SharedPreferences.Editor putJSONObject(String key, JSONObject value) { mEditor.putString(key, value == null ? null : value.toString()); return this; }
	}
}
