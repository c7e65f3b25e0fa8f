package app.util;

import java.util.Arrays;
import java.util.List;

/**
 * Follow-up codes, date filters, screening steps and the state settings AppHelper loads from the
 * constant table (the values below hold until then).
 */
public class FollowUpConstants {

    /** At this many tele-consult proof files waiting for sync, a sync is asked for first. */
    public static int maxFiles = 100;
    public static int maxTeleConsultFile = 5;
    public static int minTimeForFollowUpCleanup = 0;
    public static int cbacDigitiseDays = 30;
    public static boolean hideAddTreatment = false;
    public static boolean hideEdt = false;

    /** Local sync bookkeeping emptied with the synced tables when the server forces a reset. */
    public static List<String> tableNames = Arrays.asList("change_marker", "sync_status", "sync_last");

    /** Values of follow_up.type; toString gives the stored code. */
    public enum FollowUpType {
        S, SR, R, RES, RS, M, MQ, E, LA, LM, CS, CP, P, T, G, CBAC
    }

    /** The ASHA's follow-up rows paired with a follow-up type; the code is follow_up.type. */
    public enum FollowUpRole {
        M_ASHA, E_ASHA, LA_ASHA, CS_ASHA;

        public String roleName() {
            return name();
        }

        public String getCode() {
            return name();
        }

        public String getTypeName() {
            return name();
        }
    }

    /**
     * Date range filters; the index is the position in the work plan's filter string arrays
     * (values() in that order). ALL and PAST90DAYS share the first position: the plain list opens
     * on all dates, a follow-up list on the past 90 days. DateUtils2.getDateRange turns one into
     * dates.
     */
    public enum DateFilterType {
        ALL(0), TODAY(1), THISWEEK(2), THISMONTH(3), PAST90DAYS(0);

        private final int index;

        DateFilterType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public int getPosition() {
            return index;
        }
    }

    /** The steps of each screening stepper, in order. */
    public enum BreastStep { SYMPTOMS, EXAMINATION, REFERRAL }

    public enum CervicalStep { SYMPTOMS, EXAMINATION, VISUAL_INSPECTION, REFERRAL }

    public enum OralStep { SYMPTOMS, EXAMINATION, PHOTOGRAPH, REFERRAL }

    public enum CbacStep { MENSTRUAL_HISTORY, PERSONAL_HISTORY, PERSONAL_EXAMINATION, CBAC }

    public enum PersonalHistoryStep { MENSTRUAL_HISTORY, PERSONAL_HISTORY }
}
