/*
 * Holds a city, state and country mapped from JSON, merges in the non-null parts from another
 * location, and joins the parts into one display line.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class Location {

	@Key
	private String city;
	@Key
	private String state;
	@Key
	private String country;
	
	public void merge(Location loc) {
		if (loc != null) {
			if (loc.getCity() != null) {
				this.setCity(loc.getCity());
			}
			if (loc.getState() != null) {
				this.setState(loc.getState());
			}
			if (loc.getCountry() != null) {
				this.setCountry(loc.getCountry());
			}			
		}		
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	
	/**
	 * Trims each part, skips null or blank ones and puts a comma and space only between parts that
	 * are present. City " Austin ", no state and country "US" give "Austin, US"; all blank gives
	 * an empty string.
	 */
	public String getText() {
		String loc = "";
		if (city != null && city.trim().length() > 0) {
			loc += city.trim();
		}
		if (state != null && state.trim().length() > 0) {
			if (loc.length() > 0) {
				loc += ", ";
			}
			loc += state.trim();
		}
		if (country != null && country.trim().length() > 0) {
			if (loc.length() > 0) {
				loc += ", ";
			}
			loc += country.trim();				
		}
		return loc;
	}
}
