/*
 * Fixed set of four facility kinds, each paired with a display string and a numeric id;
 * getFacilityById maps a stored id back to its constant.
 */
package org.daldanex.ncd.common.ormlite;

public enum FacilityType {
	SUBCENTER("SUBCENTER",3100), PHC("PHC",3200), SECONDARY("Secondary",3300), TERTIARY("Tertiary",3400);
	private String facility;
	private int id;

	FacilityType(String facility, int id) {
		this.facility = facility;
		this.id = id;
	}

    /**
     * Linear scan of the four constants; for example 3200 returns PHC, while 3500 matches none and
     * yields null, so callers must check.
     */
    public static FacilityType getFacilityById(int id){
        for(FacilityType type : FacilityType.values()){
            if(type.getId() == id)
                return type;
        }
        return null;
    }
	
	public String getFacility() {
		return facility;
	}
	
	public int getId() {
		return id;
	}
	
}
