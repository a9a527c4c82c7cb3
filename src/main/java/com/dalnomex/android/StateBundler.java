/*
 * Copies fields marked @Persist between an object and an Android Bundle by reflection, keyed by
 * field name. bundle writes each non-null marked value, turning any type it does not map directly
 * into a nested Bundle built recursively. restore reads matching keys back, recursing into nested
 * bundles for fields that already hold an object and calling onRestore on Persistable ones. Only
 * fields declared by the object's own class are visited, not inherited ones, and access errors are
 * ignored.
 */
package com.dalnomex.android;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Date;

import org.joda.time.DateTime;

public class StateBundler {
	public interface Persistable { void onRestore(); }
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Persist { }

	/**
	 * DateTime is stored as epoch milliseconds; boxed Long, Short, Byte, Character, enums and
	 * remaining primitives go in as Serializable.
	 */
	public static Bundle bundle(Object obj, Bundle bundle) {
		for (Field field : obj.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			boolean fieldIsPersisted = field.isAnnotationPresent(Persist.class);
			try {
				// Null fields are not written, so restore later finds no key and leaves that field
				// untouched.
				if (fieldIsPersisted && field.get(obj) != null) {
					if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class))
						bundle.putBoolean(field.getName(), (Boolean)field.get(obj));
					else if (field.getType().equals(int.class) || field.getType().equals(Integer.class))
						bundle.putInt(field.getName(), (Integer)field.get(obj));
					else if (field.getType().equals(float.class) || field.getType().equals(Float.class))
						bundle.putFloat(field.getName(), (Float)field.get(obj));
					else if (field.getType().equals(double.class) || field.getType().equals(Double.class))
						bundle.putDouble(field.getName(), (Double)field.get(obj));
					else if (field.getType().equals(DateTime.class))
						bundle.putLong(field.getName(), ((DateTime)field.get(obj)).toDate().getTime());
					else if (field.getType().equals(String.class))
						bundle.putString(field.getName(), field.get(obj).toString());
					else if (field.getType().isPrimitive() || field.getType().isEnum() || field.getType().equals(Long.class)
							|| field.getType().equals(Short.class) || field.getType().equals(Byte.class) || field.getType().equals(Character.class))
						bundle.putSerializable(field.getName(), (Serializable)field.get(obj));
					else {
						bundle.putBundle(field.getName(), bundle(field.get(obj), new Bundle()));
					}
				}
			} catch (IllegalAccessException e) { }
		}
		return bundle;
	}

	public static void restore(Object obj, Bundle state) {
		for (Field field : obj.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			boolean fieldIsPersisted = field.isAnnotationPresent(Persist.class);
			try {
				if (fieldIsPersisted && state.containsKey(field.getName())) {
					// Rebuilds the DateTime from stored milliseconds, falling back to 0 when the
					// stored value is missing.
					if (field.getType().equals(DateTime.class))
						field.set(obj, new DateTime(new Date(state.getLong(field.getName(), 0))));
					else {
						Object val = state.get(field.getName());
						Object fieldObj = field.get(obj);
						// A nested bundle is restored into the object the field already holds, so
						// that object must exist before restore runs.
						if (val instanceof Bundle && fieldObj != null) {
							restore(fieldObj, (Bundle)val);
							if (fieldObj instanceof StateBundler.Persistable)
								((StateBundler.Persistable)fieldObj).onRestore();
						} else if (!(val instanceof Bundle) || field.getType().isInstance(val)) {
							field.set(obj, val);
						}
					}
				}
			} catch (IllegalAccessException e) { }
		}
	}
}
