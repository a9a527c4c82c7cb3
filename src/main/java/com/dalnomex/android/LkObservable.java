package com.dalnomex.android;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends the android implementation of Observable, clearing null observers
 * that were not removed properly at notifyObservers().
 * 
 *
 */
@SuppressWarnings("all")
public class LkObservable extends Observable {
	private final boolean DEBUG = false;

	@SuppressWarnings("unchecked")
	@Override
	public void addObserver(Observer observer) {
		// since we can't access the base observers class variable we need to use reflection;
		// the observer is added whether or not the list can be read (platforms whose
		// java.util.Observable has no "observers" field)
		try {
			Field field = Observable.class.getDeclaredField("observers");
			field.setAccessible(true);
			ArrayList<Observer> observers = (ArrayList<Observer>) field.get(this);
		} catch (Exception e) {
			LkLog.d("OBSERVER LIST", "FAIL: " + e.getMessage());
		}
		super.addObserver(observer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void notifyObservers() {
		// when method is invoked check for null observers and remove them in
		// case there are null references not properly removed
		
		try {
			Field field = Observable.class.getDeclaredField("observers");
			field.setAccessible(true);
			ArrayList<Observer> observers = (ArrayList<Observer>) field.get(this);
			// Walks backwards so removing index i does not shift entries that are still unchecked.
			for (int i = observers.size() - 1; i >= 0; i--) {
				if (observers.get(i) == null) {
					observers.remove(i);
				}
			}
		} catch (Exception e) {
			LkLog.d("OBSERVER LIST", "FAIL: " + e.getMessage());
		}
		
		// Observers are only notified if setChanged() was called first; any exception thrown
		// during notification is swallowed here.
		try {
			super.notifyObservers();
		}catch (Exception e) {}		
	}
}
