/*
 * One labelled statistic with its participants and a numeric value. value_type is stored as the
 * lowercase enum name, so PERCENT is stored as "percent", and it is read back into ValueType.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

import java.util.List;

public class ChallengeStatistic {
	
	@Key
	private String label;
	
	@Key
	private List<ChallengeParticipant> participants;
	
	@Key
	private String value_type;
	
	/**
	 * Starts at -1 and keeps that value when the JSON has no value.
	 */
	@Key
	private Double value = -1d;
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setParticipants(List<ChallengeParticipant> participants) {
		this.participants = participants;
	}
	
	public void setValueType(ValueType valueType) {
		this.value_type = valueType.toString().toLowerCase();
	}
	
	public void setValue(Double value) {
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public List<ChallengeParticipant> getParticipants() {
		return participants;
	}
	
	public ValueType getValueType() {
		// Null or unknown strings map to INTEGER.
		return "integer".equals(value_type) ? ValueType.INTEGER 
				: "percent".equals(value_type) ? ValueType.PERCENT : ValueType.INTEGER;
	}
	
	public Double getValue() {
		return value;
	}
	
	public static enum ValueType {
		INTEGER,
		PERCENT
	}
}
