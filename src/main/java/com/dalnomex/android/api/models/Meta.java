/*
 * Plain holder for metadata fields mapped from JSON by @Key: a completion time as a Float, a
 * me_id, a Pagination object, a resource name and a status code. Each getter and setter reads or
 * writes its field with no checks, and unset fields stay null.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class Meta {

	@Key
	private Float completed_in;
	@Key
	private Integer me_id;
	@Key
	private Pagination pagination;
	@Key
	private String resource;
	@Key
	private Integer status;
	
	public Float getCompletedIn() {
		return completed_in;
	}
	public void setCompletedIn(Float completed_in) {
		this.completed_in = completed_in;
	}
	public Integer getMeId() {
		return me_id;
	}
	public void setMeId(Integer me_id) {
		this.me_id = me_id;
	}
	public Pagination getPagination() {
		return pagination;
	}
	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
}
