package query;

/**
 * The re-screening rows of the report screens: each active individual's latest screening of each
 * type, due for rescreening DayCounter.RESCREEN_DAYS after it, with the filters the screens pick.
 * The screens run the text without arguments, so each filter value is written into its SQL
 * literal with its quotes doubled.
 */
public class ReportQueryBuilder {

    private static final String RESCREEN_OFFSET = "'+" + dates.DayCounter.RESCREEN_DAYS + " days'";

    /**
     * Columns ind_id, ind_name, ind_village_name, gender_id, marital_status, age,
     * screening_type_id, screening_status, screening_due_date (dd-MM-yyyy), due_date and
     * subcenter_id, for every screening whose rescreen is due by today. The filters follow it.
     */
    public static String baseQuery() {
        return "SELECT * FROM (SELECT i.id AS ind_id, i.name AS ind_name, v.name AS ind_village_name, "
                + "i.gender_id AS gender_id, i.marital_status AS marital_status, "
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', i.date_of_birth) AS INT) AS age, "
                + "s.screening_type_id AS screening_type_id, w.tablet_status AS screening_status, "
                + "strftime('%d-%m-%Y', date(max(s.screened_date), " + RESCREEN_OFFSET + ")) AS screening_due_date, "
                + "date(max(s.screened_date), " + RESCREEN_OFFSET + ") AS due_date, s.subcenter_id AS subcenter_id "
                + "FROM screening s JOIN individual i ON i.id = s.individual_id "
                + "LEFT JOIN workflow_action w ON w.id = s.workflow_action_id "
                + "LEFT JOIN family f ON f.id = i.family_id LEFT JOIN village v ON v.id = f.village_id "
                + "WHERE (i.ind_state = 0 OR i.ind_state IS NULL) AND (s.ind_state = 0 OR s.ind_state IS NULL) "
                + "GROUP BY i.id, s.screening_type_id) WHERE due_date <= date('now')";
    }

    /** The same rows, only those falling due today (the daily report). */
    public static String getReportDate() {
        return baseQuery() + " AND due_date = date('now')";
    }

    public static String nameClause(String name) {
        return name == null || name.trim().isEmpty() ? "" : " AND ind_name LIKE '%" + literal(name) + "%'";
    }

    /** An empty village or the "All" entry adds no condition. */
    public static String villageClause(String village) {
        return village == null || village.isEmpty() || village.equals("All") ? "" : " AND ind_village_name = '" + literal(village) + "'";
    }

    /**
     * A disease key of db_codes (type Disease), e.g. "Hypertension"; empty or the "--" entry of
     * report_disease_list_key for all diseases.
     */
    public static String diseaseClause(String disease) {
        return disease == null || disease.isEmpty() || disease.contains("--") ? ""
                : " AND screening_type_id = (SELECT id FROM db_codes WHERE type = 'Disease' AND name = '" + literal(disease) + "')";
    }

    /** The base query, the filter clauses in order, and the subcenter the user serves. */
    public static String buildQuery(String base, String name, String village, String disease, String gender,
                                    String extra, String subcenterId) {
        return base + name + village + disease + gender + extra
                + " AND subcenter_id = '" + literal(subcenterId) + "'";
    }

    private static String literal(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
