/*
 * Pairs each module with a lowercase name and a short code from 14800 to 14813, and maps a code
 * back to its name.
 */
package app.util;

/**
 * Module names with their numeric codes.
 */

public enum ModuleType {

    INDIVIDUAL_TXN_MGMT("individual_txn_mgmt",(short)14800),
    FAMILY("family",(short)14801),
    INDIVIDUAL("individual",(short)14802),
    ID_MGMT("id_mgmt",(short)14803),
    PHOTOGRAPH("photograph",(short)14804),
    HEALTH_RECORD("health_record",(short)14805),
    SCREENING("screening",(short)14806),
    SCREENING_HISTORY("screening_history",(short)14807),
    PORTAL_HEALTH_RECORD("portal_health_record",(short)14808),
    FOLLOW_UP("follow_up",(short)14809),
    SUBC_PROFILE("subcenter_profile",(short)14810),
    ID_DATA_DUMP("id_data_dump",(short)14811),
    PORTAL_HEALTH_RECORD_HISTORY("portal_health_record_history",(short)14812),
    TELE_CONSULT_PROOFS("tele_consult_proofs",(short)14813);

    private String name;
    private Short code;

    ModuleType(String name, Short code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Scans the constants in order. The stored Short is unboxed for the == test, so values are
     * compared. An unknown code such as 14814 returns null.
     */
    public static String findNameByCode(short code) {
        for (ModuleType e : ModuleType.values()) {
            if (e.getCode()==code){
                return e.getName();
            }
        }
        return null;
    }

    public Short getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
