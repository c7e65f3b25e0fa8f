/*
 * Wraps one LinkedHashMap from string keys to lists of AshaDetails; LinkedHashMap keeps keys in
 * insertion order, and the constructor, getter and setter share the map itself rather than a copy,
 * so changes made through any reference show in all.
 */
package org.daldanex.ncd.common.ormlite;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SubCenterProfModel2 {
	LinkedHashMap<String, ArrayList<AshaDetails>> mapOfAshaDetails;

	public SubCenterProfModel2(
			LinkedHashMap<String, ArrayList<AshaDetails>> mapOfAshaDetails) {
		super();
		this.mapOfAshaDetails = mapOfAshaDetails;
	}

	public LinkedHashMap<String, ArrayList<AshaDetails>> getMapOfAshaDetails() {
		return mapOfAshaDetails;
	}

	public void setMapOfAshaDetails(
			LinkedHashMap<String, ArrayList<AshaDetails>> mapOfAshaDetails) {
		this.mapOfAshaDetails = mapOfAshaDetails;
	}
	
	
}
