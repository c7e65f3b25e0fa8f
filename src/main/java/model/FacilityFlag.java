package model;

/**
 * The subcenter profile flags row (subcenter_profile, type_of_update 6) as Gson reads it from its
 * data JSON. A flag of "1" enables the incentive menu.
 */
public class FacilityFlag {
    private String flag;

    public String getFlag() {
        return flag;
    }
}
