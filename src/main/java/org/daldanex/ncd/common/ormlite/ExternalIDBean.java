/*
 * Turns the JSON text held by an id_data_dump into sixteen public string fields. The public
 * constructor reads the dump's data and hands it to setFields, which copies each known key that is
 * present; keys absent from the JSON leave their field at its empty-string default. toString shows
 * only the first seven fields.
 */
package org.daldanex.ncd.common.ormlite;

import app.log.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalIDBean {
	
	/**
	 * Every field starts as an empty string, so a key the JSON lacks leaves an empty string rather
	 * than null.
	 */
	public String Registration_no = "";
	public String Name_wife = "";
	public String Gender = "";
	public String Date_Of_Birth = "";
	public String Beneficiary_Address = "";
	public String Religion = "";
	public String Caste = "";
	public String Case_no = "";
	public String Age_at_Marriage = "";
	public String Name_husband = "";
	public String Village_Name = "";
	public String Village_ID = "";
	public String MDDS_VillageID = "";
	public String Subcentre_Name = "";
	public String Subcentre_ID = "";
	public String Economic_Status = "";
	
	/**
	 * Private, so the only way to build an instance is from an id_data_dump.
	 */
	private ExternalIDBean(){
		// Does nothing
	}
	
	private void setFields(String idData){
		// A null data string skips parsing entirely and leaves every field empty.
		if(idData != null){
			try{
				// Throws JSONException if the text is not a JSON object, which goes to the catch
				// below before any field is set.
				JSONObject json = new JSONObject(idData);
				
				// Each key is checked with has() first, so a missing key keeps the default; for
				// example {"Gender":"F"} sets only Gender and leaves the other fifteen fields
				// empty.
				if(json.has("Registration_no")){
					Registration_no = json.getString("Registration_no");				
				}
				
				if(json.has("Name_wife")){
					Name_wife = json.getString("Name_wife");				
				}
				
				if(json.has("Gender")){
					Gender = json.getString("Gender");				
				}
				
				if(json.has("Date_Of_Birth")){
					Date_Of_Birth = json.getString("Date_Of_Birth");				
				}
				
				if(json.has("Beneficiary_Address")){
					Beneficiary_Address = json.getString("Beneficiary_Address");				
				}
				
				if(json.has("Religion")){
					Religion = json.getString("Religion");				
				}
				
				if(json.has("Caste")){
					Caste = json.getString("Caste");				
				}
				
				if(json.has("Case_no")){
					Case_no = json.getString("Case_no");				
				}
				
				if(json.has("Age_at_Marriage")){
					Age_at_Marriage = json.getString("Age_at_Marriage");				
				}
				
				if(json.has("Name_husband")){
					Name_husband = json.getString("Name_husband");				
				}
				
				if(json.has("Village_Name")){
					Village_Name = json.getString("Village_Name");				
				}
				
				if(json.has("Village_ID")){
					Village_ID = json.getString("Village_ID");				
				}
				
				if(json.has("MDDS_VillageID")){
					MDDS_VillageID = json.getString("MDDS_VillageID");				
				}
				
				if(json.has("Subcentre_Name")){
					Subcentre_Name = json.getString("Subcentre_Name");				
				}
				
				if(json.has("Subcentre_ID")){
					Subcentre_ID = json.getString("Subcentre_ID");				
				}
				
				if(json.has("Economic_Status")){
					Economic_Status = json.getString("Economic_Status");				
				}
			}catch(JSONException ex){
					// The ResponseError is created with the exception but not thrown, so the
					// constructor still returns; fields read before the failing key keep their
					// parsed values.
					new ResponseError("Exception occur",ex);
			}
		}

	}
	
	public ExternalIDBean(id_data_dump externalID){
		this();
		// externalID must be non-null, since getData is called on it directly.
		setFields(externalID.getData());	
	}

	@Override
	public String toString() {
		return "id_data_dump{" +
				", Registration_no='" + Registration_no + '\'' +
				", Name_wife='" + Name_wife + '\'' +
				", Gender='" + Gender + '\'' +
				", Date_Of_Birth='" + Date_Of_Birth + '\'' +
				", Beneficiary_Address='" + Beneficiary_Address + '\'' +
				", Religion='" + Religion + '\'' +
				", Caste='" + Caste + '\'' +
				'}';
	}
	
}
