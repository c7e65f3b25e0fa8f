/*
 * Builds raw SQLite query strings for follow-up worklists and their counts, sums a population
 * figure, and records a follow-up response through ORMLite. Most builders take an isCount flag
 * that swaps one count column for a row listing, and a caller-supplied filter that is spliced
 * verbatim into the SQL at a point each builder picks. Village scoping comes from villageSubquery,
 * which reads the logged-in user at the moment a query string is built. Caller-supplied date and
 * type strings pass through escapeLiteral before they are placed in literals, and the static DAO
 * is used by updateFollowUpResponse.
 */
package followup.query;

import android.database.Cursor;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.follow_up;

import app.util.FollowUpConstants;
import app.util.AppHelper;

public class FollowUpQueries {

    /**
     * Resolved once, when the class is first initialized, from MainActivity's database helper, so
     * that activity and its helper must exist before any method here is touched; if this lookup
     * throws, class initialization fails and the class stays unusable for the rest of the process.
     */
    private static RuntimeExceptionDao<follow_up, Integer> followupDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();

    /**
     * Lists or counts individuals whose score, read from the JSON under key 911 of a type-901
     * health record, is above 4; e.g. a score of 5 is kept and 4 is dropped. The innermost select
     * joins individual, family, village, photograph and health record and groups by i.id, the
     * middle one casts the score to an integer and applies the threshold, and the outer one
     * projects the result columns. The filter lands in the innermost WHERE, so it may use the
     * aliases i, f, vil, p and h.
     */
    public static String buildHighScoreQuery(boolean isCount, String filter) {

        String selectQuery = "";
        String from = "";
        // Rows with NULL or empty data are excluded here so json_extract is not handed missing
        // data.
        String where = "\t\tWHERE h.health_record_type_id = 901\n" +
                "\t\t\tAND h.data IS NOT NULL\n" +
                "\t\t\tAND h.data <> ''\n" +
                "\t\t\tAND f.village_id IN ("+villageSubquery()+")\n" +
                "\t\t\tAND p.type = 1\n" +
                "\t\t\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)\n";

        // Closes the two subqueries opened by the FROM text below: ') t1' ends the innermost
        // select, the score test filters the middle one, and ') t2' ends the middle one. It has to
        // come after the WHERE and any filter so that GROUP BY follows them.
        String groupBy = "\t\tGROUP BY i.id\n" +
                "\t\t) t1\n" +
                "\t\t where score > 4\n" +
                "\t) t2";


        // The ind_state line ends with a newline, so a filter such as AND i.name LIKE 'x%' joins
        // the innermost WHERE directly; it has to start with a connective like AND.
        if (filter != null && !filter.isEmpty())
            where += filter;

        // Count mode returns a single row with one column aliased CBAC High.
        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(*) AS 'CBAC High'\n";
        } else {
            selectQuery = "SELECT\n" +
                    "DISTINCT id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n" +
                    "\t,score\n";

        }


        from = "\tFROM (\n" +
                "\tSELECT t1.id\n" +
                "\t\t,t1.gender_id\n" +
                "\t\t,t1.date_of_birth\n" +
                "\t\t,t1.name\n" +
                "\t\t,t1.mobile_number\n" +
                "\t\t,t1.photo\n" +
                "\t\t,cast(json_extract(rec, '$.score') AS INTEGER) as score\n" +
                "\tFROM (\n" +
                "\t\tSELECT json_extract(h.data, '$.911') AS rec\n" +
                "\t\t\t,i.id\n" +
                "\t\t\t,i.gender_id\n" +
                "\t\t\t,i.date_of_birth\n" +
                "\t\t\t,i.name\n" +
                "\t\t\t,i.mobile_number\n" +
                "\t\t\t,p.photo\n" +
                "\t\tFROM individual i\n" +
                "\t\tINNER JOIN family f ON f.id = i.family_id\n" +
                "\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n";

        // The pieces must join in this order: select list, the FROM text that opens two
        // parentheses, the WHERE with any filter, then the closing text.
        String highScoreQuery = selectQuery + from + where + groupBy;

        return highScoreQuery;

    }

    /**
     * Lists or counts individuals with a type-1 photo and at least one health record of type 902
     * in the user's villages. Although health_record is LEFT JOINed, the WHERE test on
     * h.health_record_type_id drops individuals without such a record, since their h columns are
     * NULL. In list mode DISTINCT keeps one row per individual even when several records match.
     */
    public static String buildHealthRecord902Query(boolean isCount, String filter) {

        String selectQuery = "";
        String from = "";

        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n";
        } else {
            selectQuery = "SELECT\n" +
                    "DISTINCT i.id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n";

        }


        from = "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n" +
                "\t\tWHERE h.health_record_type_id = 902\n" +
                "\tAND f.village_id IN ( "+villageSubquery()+")\n" +
                "\tAND p.type = 1\n" +
                "\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)";

        String healthRecord902Query = selectQuery + from;

        // The WHERE ends right after the ind_state test with no newline or space, so the filter
        // must begin with a space, as in ' AND ...'.
        if (filter != null && !filter.isEmpty())
            healthRecord902Query += filter;

        return healthRecord902Query;

    }

    /**
     * Lists or counts individuals, among those with a type-901 health record and a type-1 photo,
     * whose grouped screening history contains any of the pairs 3200:100, 3200:200 or 3200:300.
     * The innermost select groups by i.id and concatenates every
     * workflow_action_id:screening_type_id pair into allWorkflows, the next level turns each LIKE
     * pattern into a 0/1 flag, the next ORs the flags into RefEarlyDet, and the outermost keeps
     * rows where it is 1.
     */
    public static String buildEarlyDetectionQuery(boolean isCount, int screeningTypeId, String filter) {

        String selectQuery = "";
        String from = "";
        // Closes the three nested selects opened by the FROM text, in the order t1, t2 and the
        // unaliased outer one, then applies the RefEarlyDet test at the top level.
        String groupBy = "\t\t\tGROUP BY i.id\n" +
                "\t\t\t) t1\n" +
                "\t\t) t2\n" +
                "\t)\n" +
                "WHERE RefEarlyDet = 1";


        // A positive id narrows the screening_history rows that feed allWorkflows before grouping;
        // e.g. 5 yields AND sh.screening_type_id='5'. Zero or a negative id adds nothing, so every
        // screening type counts.
        String screeningType = screeningTypeId > 0 ? " AND sh.screening_type_id='" + screeningTypeId + "' " : "";


        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(DISTINCT id)\n";
        } else {
            selectQuery = "SELECT\n" +
                    "DISTINCT id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n" +
                    "\t,score\n";

        }
        from = "\tFROM (\n" +
                "\tSELECT id\n" +
                "\t\t,date_of_birth\n" +
                "\t\t,name\n" +
                "\t\t,mobile_number\n" +
                "\t\t,gender_id\n" +
                "\t\t,photo\n" +
                "\t\t,score\n" +
                "\t\t,CASE \n" +
                "\t\t\tWHEN phc_referred_by_asha_oral\n" +
                "\t\t\t\tOR phc_referred_by_asha_breast\n" +
                "\t\t\t\tOR phc_referred_by_asha_cervical\n" +
                "\t\t\t\tTHEN 1\n" +
                "\t\t\tELSE 0\n" +
                "\t\t\tEND AS 'RefEarlyDet'\n" +
                "\tFROM (\n" +
                "\t\tSELECT t1.id\n" +
                "\t\t\t,t1.subcenter_id\n" +
                "\t\t\t,t1.gender_id\n" +
                "\t\t\t,t1.date_of_birth\n" +
                "\t\t\t,t1.name\n" +
                "\t\t\t,t1.mobile_number\n" +
                "\t\t\t,t1.photo\n" +
                "\t\t\t,cast(json_extract(rec, '$.score') AS INTEGER) as score\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:100%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_oral\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:200%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_breast\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:300%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_cervical\n" +
                "\t\tFROM (\n" +
                "\t\t\tSELECT i.id\n" +
                "\t\t\t\t,i.subcenter_id\n" +
                "\t\t\t\t,i.gender_id\n" +
                "\t\t\t\t,i.date_of_birth\n" +
                "\t\t\t\t,i.name\n" +
                "\t\t\t\t,i.mobile_number\n" +
                "\t\t\t\t,photo\n" +
                "\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
                "\t\t\t\t,sh.created_time AS created_time\n" +
                "\t\t\t\t,json_extract(h.data, '$.911') AS rec\n" +
                "\t\t\tFROM individual i\n" +
                "\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
                "\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
                "\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN screening s ON s.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n" +
                "\t\t\tWHERE (i.ind_state = 0" +
                " OR i.ind_state is NULL)\n" +
                "\t\t\tAND f.village_id IN ( "+villageSubquery()+")\n" +
                "\t\t\tAND p.type = 1\n" +
                "\t\t\tAND h.health_record_type_id = 901\n" + screeningType;

        // The filter belongs to the innermost query, before its GROUP BY
        if (filter != null && !filter.isEmpty())
            from += filter;

        String earlyDetectionQuery = selectQuery + from + groupBy;

        return earlyDetectionQuery;

    }

    /**
     * Lists or counts individuals in the user's villages whose whole-year age satisfies from1 <=
     * age < to, with to <= 0 meaning no practical upper limit.
     */
    public static String buildAgeRangeQuery(boolean isCount, String filter, int from1, int to) {
        String selectQuery = "";
        String from = "";

        // 200 acts as an open upper bound; e.g. from1 = 60 and to = 0 give ages 60 to 199.
        if(to<=0)
            to = 200;
        if (isCount) {
            // The age column is selected in count mode too, because the WHERE below refers to the
            // alias age, which SQLite resolves from the result columns.
            selectQuery = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n";
        } else {
            selectQuery = "SELECT\n" +
                    "DISTINCT i.id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,case when type == 1 then photo else NULL end as photo\n";

        }

        // The photo join carries p.type = 1 in its ON clause, so individuals without such a photo
        // still appear with a NULL photo, unlike the builders that INNER JOIN photograph.
        from = "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tLEFT JOIN photograph p ON p.individual_id = i.id AND p.type = 1\n" +
                "\t\tWHERE f.village_id IN ("+villageSubquery()+")\n" +
                "\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)\n" +
                "\tAND age >= " + from1 + "\n" +
                "\tAND age < "+to;


        String rangeQuery = selectQuery + from ;

        // The range test ends directly with the number, so the filter must begin with a space.
        if (filter != null && !filter.isEmpty())
            rangeQuery += filter;

        return rangeQuery;

    }

    /**
     * Lists or counts individuals holding an uncompleted, active follow-up of type LA or LM to the
     * subcenter facility whose screening has lost_follow 1, 2 or 3. The list form has no DISTINCT,
     * so an individual appears once per matching follow-up, screening and photo combination, while
     * the count form counts each individual once.
     */
    public static String buildSubcenterLostFollowUpQuery(boolean isCount,String filter){

        String selectQuery = "";
        String from = "";
        // Its id is written into the SQL as a quoted literal and compared with to_facility.
        FacilityType type = FacilityType.SUBCENTER;

         if(isCount){
             selectQuery = "SELECT\n" +
                     "\tcount(DISTINCT i.id)\n";
         }else{
             selectQuery = "SELECT\n" +
                     "\ti.id\n" +
                     "\t,fo.id\n" +
                     "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                     "\t,name\n" +
                     "\t,mobile_number\n" +
                     "\t,gender_id\n" +
                     "\t,photo\n";
         }
         from = "\tFROM family f\n" +
                 "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                 "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                 "\t\tINNER JOIN screening s ON i.id = s.individual_id\n" +
                 "\t\tINNER JOIN follow_up fo ON i.id = fo.individual_id\n" +
                 "\tWHERE to_facility = '"+type.getId()+"'\n" +
                 "\tAND completed = 0\n" +
                 "\tAND active = 1\n" +
                 "\tAND (\n" +
                 "\t\ts.lost_follow = 1\n" +
                 "\t\tOR s.lost_follow = 2\n" +
                 "\t\tOR s.lost_follow = 3\n" +
                 "\t\t)\n" +
                 "\tAND fo.type IN ('"+FollowUpConstants.FollowUpType.LA.toString()+"','"+FollowUpConstants.FollowUpType.LM.toString()+"')\n"+
                 "\tAND p.type = 1\n" +
                 "\tAND f.village_id IN ( "+villageSubquery()+")\n" +
                 "\tAND (i.ind_state = 0"+
                 " OR i.ind_state is NULL)";

        String subcenterLostFollowUpQuery = selectQuery + from ;

        // The ind_state test closes the WHERE with no trailing space, so the filter must begin
        // with one.
        if (filter != null && !filter.isEmpty())
            subcenterLostFollowUpQuery += filter;

        return subcenterLostFollowUpQuery;

    }

    /**
     * Lists or counts individuals holding an uncompleted, active follow-up of firstType that
     * shares its screening with an uncompleted, active follow-up of secondType, both due within
     * the range. The bound named to is the lower one and from the upper, as in BETWEEN to AND
     * from; date() gives YYYY-MM-DD text, so both bounds need that form, and if to is later than
     * from nothing matches. The outer query then keeps individuals whose joined screening type is
     * not 900 and who have a type-901 health record, grouped by i.id.
     */
    public static String buildPendingFollowUpPairQuery(String to, String from, String secondType, String firstType, String filter,boolean isCount) {

        // Doubled quotes keep each value inside its literal; e.g. a'b becomes a''b.
        to = escapeLiteral(to);
        from = escapeLiteral(from);
        secondType = escapeLiteral(secondType);
        firstType = escapeLiteral(firstType);


        String selectQuery = "";
        String joins = "";
        String groupBy = " GROUP by i.id ";
        String subQuery = "";

        if (isCount) {
            selectQuery = "Select\n" +
                    "\tcount(DISTINCT i.id)\n" ;
        } else {
            selectQuery = "Select\n" +
                    "\tdistinct i.id id\n" +
                    "\t,i.name name\n" +
                    "\t,i.gender_id gender_id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,s.controlled controlled\n" +
                    "\t,fu.due_date due_date\n" +
                    "\t,i.created_time enrollment_time\n" +
                    "\t,fa.village_id village_id\n" +
                    "\t,i.mobile_number mobile_number\n" +
                    "\t,p.photo photo\n" +
                    "\t,json_extract(response,'$.reason') AS reason\n" +
                    "\t,json_extract(json_extract(h.data,'$.911'),'$.score') as score\n" +
                    "\t,s.id screening_id,fu.id followupId\n" ;
        }
        // The IN subquery self-joins follow_up on screening_id, and every later condition,
        // including the second date range and both types, extends that ON clause; the closing
        // parenthesis comes from the completed/active line.
        joins = "from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.screening_id=f2.screening_id" +
                " AND date(f.due_date) BETWEEN '" + to + "' AND '" + from + "'";

        subQuery += " AND date(f2.due_date) BETWEEN '" + to + "' AND '" + from + "'" +
                " AND f.type = '" + firstType + "' \t\t\t\t\t\t  AND f2.type = '" + secondType + "'";

        subQuery += " AND f2.completed=0 AND f.completed=0 AND f2.active = 1 AND f.active = 1 ) ";
        subQuery += " AND s.screening_type_id <> 900 ";
        subQuery += " AND h.health_record_type_id = 901 ";
        // The health record line ends with a space, so the filter only needs to start with a
        // connective such as AND; it precedes GROUP BY i.id.
        subQuery += filter!=null && !filter.isEmpty() ? filter : "";

        String subQueryStr = selectQuery + joins + subQuery + groupBy;

        return subQueryStr;


    }

    /**
     * Uses the same screening-based pairing and outer conditions as buildPendingFollowUpPairQuery,
     * always in list form, but requires the firstType follow-up to be completed while the
     * secondType one is uncompleted and active.
     */
    public static String buildCompletedFollowUpPairQuery(String to, String from, String secondType, String firstType, String filter) {

        to = escapeLiteral(to);
        from = escapeLiteral(from);
        secondType = escapeLiteral(secondType);
        firstType = escapeLiteral(firstType);


        String selectQuery = "";
        String joins = "";
        String groupBy = " GROUP by i.id ";
        String subQuery = "";

        selectQuery = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId";


        joins = " from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.screening_id=f2.screening_id AND date(f.due_date) BETWEEN '"+to+"' AND '"+from+"'";

        subQuery = " AND date(f2.due_date) BETWEEN '" + to + "' AND '" + from + "'" +
                " AND f.type = '" + firstType + "' \t\t\t\t\t\t  AND f2.type = '" + secondType + "'" ;

        // A screening whose first-type follow-up is done and whose second-type one is still due in
        // range qualifies here, but not in the pending query, which needs both uncompleted.
        subQuery += " AND f2.completed=0 AND f.completed=1 AND f2.active = 1 ) ";
        subQuery += " AND s.screening_type_id <> 900 ";
        subQuery += " AND h.health_record_type_id = 901 ";
        subQuery += filter!=null && !filter.isEmpty() ? filter : "";
        String subQueryStr = selectQuery + joins + subQuery + groupBy;

        return subQueryStr;


    }

    /**
     * Lists or counts individuals aged 30 or more with a type-1 photo who have no health record of
     * type 902 at all, in the user's villages, ordered by creation time. The age test repeats the
     * full expression because the count select list defines no age alias.
     */
    public static String buildUnscreenedAdultsQuery(boolean isCount, String filter) {

        String selectQuery = "";
        String from = "";

        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n";
        } else {
            selectQuery = "SELECT\n" +
                    "DISTINCT i.id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n";

        }


        from = "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tWHERE i.id NOT IN (\n" +
                "\t\tSELECT DISTINCT h.individual_id AS indId\n" +
                "\t\tFROM health_record h\n" +
                "\t\tWHERE h.health_record_type_id = 902\n" +
                "\t\t)\n" +
                "\tAND f.village_id IN ( "+villageSubquery()+")\n" +
                "\tAND p.type = 1\n" +
                "\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)\n" +
                "\tAND cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) " + ">=30";

        String unScreenedAdultsQuery = selectQuery + from;

        // The age test ends with the number and no space, so the filter must begin with one; it
        // goes before ORDER BY.
        if (filter != null && !filter.isEmpty())
            unScreenedAdultsQuery += filter;

        unScreenedAdultsQuery += "\t\t ORDER BY i.created_time\n";

        return unScreenedAdultsQuery;

    }

    /**
     * Lists or counts individuals in the user's villages, with a type-1 photo, that lack at least
     * one detail: no non-empty id_mgmt entry of types 52 to 56, an empty or NULL photo, or an
     * empty or NULL mobile number. The OR group is wrapped in parentheses so the village,
     * photo-type and state conditions apply to every branch.
     */
    public static String buildMissingDetailsQuery(boolean isCount, String filter) {

        String selectQuery = "";

        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n";
        } else {
            selectQuery = "SELECT\n" +
                    "\tDISTINCT i.id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n";


        }

        String from1 = "FROM family f\n" +
                "INNER JOIN individual i ON f.id = i.family_id\n" +
                "INNER JOIN photograph p ON p.individual_id = i.id\n" +
                "WHERE (\n" +
                "\t\ti.id NOT IN (\n" +
                "\t\t\tSELECT DISTINCT im.individual_id AS indId\n" +
                "\t\t\tFROM id_mgmt im\n" +
                "\t\t\tWHERE im.id_type IN (\n" +
                "\t\t\t\t\t52\n" +
                "\t\t\t\t\t,53\n" +
                "\t\t\t\t\t,54\n" +
                "\t\t\t\t\t,55\n" +
                "\t\t\t\t\t,56\n" +
                "\t\t\t\t\t)\n" +
                "\t\t\t\tAND im.id_no IS NOT NULL\n" +
                "\t\t\t\tAND im.id_no <> ''\n" +
                "\t\t\t)\n" +
                "\t\tOR p.photo IS NULL\n" +
                "\t\tOR length(photo) = 0\n" +
                "\t\tOR mobile_number IS NULL\n" +
                "\t\tOR mobile_number = ''\n" +
                "\t\t)\n" +
                "\tAND f.village_id IN ("+villageSubquery()+")\n" +
                "\tAND p.type = 1\n" +
                "\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)";

        String missingDetailsQuery = selectQuery + from1;

        // The ind_state test closes the WHERE with no trailing space, so the filter must begin
        // with one; ORDER BY is added after it.
        if (filter != null && !filter.isEmpty())
            missingDetailsQuery += filter;

        missingDetailsQuery += "\t\t ORDER BY i.created_time\n";

        return missingDetailsQuery;

    }

    /**
     * Lists individuals with a completed firstType follow-up and an uncompleted, active secondType
     * one, both due in the range, and keeps only those that have a score and whose controlled
     * value is 0 or NULL.
     */
    public static String buildUncontrolledFollowUpQuery(String to, String from, String secondType, String firstType, String filter) {

        to = escapeLiteral(to);
        from = escapeLiteral(from);
        secondType = escapeLiteral(secondType);
        firstType = escapeLiteral(firstType);


        String selectQuery = "";
        String joins = "";
        String groupBy = " GROUP by i.id ";
        String subQuery = "";

        selectQuery = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId";


        // The self-join here matches on individual_id, so the two follow-ups may come from
        // different screenings; the date and type conditions in subQuery extend this ON clause.
        joins = " from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.individual_id=f2.individual_id ";

        subQuery = " AND date(f.due_date) BETWEEN '" + to + "' AND '" + from + "'" +
                " AND date(f2.due_date) BETWEEN '" + to + "' AND '" + from + "'" +
                " AND f.type = '" + firstType + "' \t\t\t\t\t\t  AND f2.type = '" + secondType + "'" ;

        // score and controlled are result-column aliases that SQLite resolves in WHERE; an
        // individual with no score in the health record JSON is excluded.
        subQuery += " AND f2.completed=0 AND f.completed=1 AND f2.active = 1 ) and score is not null and (controlled = 0 OR controlled is null) ";
        subQuery +=filter!=null && !filter.isEmpty() ? filter : "";
        String subQueryStr = selectQuery + joins + subQuery + groupBy;



        return subQueryStr;

    }

    /**
     * Pairs follow-ups by individual like buildUncontrolledFollowUpQuery, but both follow-ups must
     * be uncompleted and active, with the same score and controlled conditions applied afterwards.
     */
    public static String buildPendingUncontrolledQuery(String to, String from, String secondType, String firstType, String filter) {

        to = escapeLiteral(to);
        from = escapeLiteral(from);
        secondType = escapeLiteral(secondType);
        firstType = escapeLiteral(firstType);


        String selectQuery = "";
        String joins = "";
        String groupBy = " GROUP by i.id ";
        String subQuery = "";

        selectQuery = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId";


        joins = " from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.individual_id=f2.individual_id  AND date(f.due_date) BETWEEN '" + to + "' AND '" + from + "'";




        subQuery = " AND date(f2.due_date) BETWEEN '" + to + "' AND '" + from + "'" +
                " AND f.type = '" + firstType + "' \t\t\t\t\t\t  AND f2.type = '" + secondType + "'" ;

        subQuery += " AND f2.completed=0 AND f.completed=0 AND f2.active = 1 AND f.active = 1 )";
        subQuery += " AND score is not null and (controlled = 0 OR controlled is null) ";
        subQuery += filter!=null && !filter.isEmpty() ? filter : "";

        String subQueryStr = selectQuery + joins + subQuery + groupBy;



        return subQueryStr;

    }

    /**
     * Lists or counts individuals with two uncompleted, active follow-ups of type E on the same
     * screening and with identical due_date, one to the subcenter facility and one to any other
     * facility, both due within the range to..from. The outer query also requires a type-1 photo
     * and ind_state 0 or NULL.
     */
    public static String buildReferralFollowUpQuery(String to,String from,String filter,boolean isCount){
        to = escapeLiteral(to);
        from = escapeLiteral(from);
        String selectQuery = "";
        String joins = "";
        String groupBy = " GROUP by i.id ";


        if (isCount) {
            selectQuery = "SELECT\n" +
                    "\tcount(i.id)\n";
        } else {

            selectQuery = "SELECT\n" +
                    "\ti.id\n" +
                    "\t,fu.id followupId\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,photo\n" +
                    "\t,json_extract(response,'$.reason') AS reason \n" +
                    "\t,json_extract(json_extract(h.data,'$.911'),'$.score') as score\n" +
                    "\t,s.controlled controlled\n" +
                    "\t,fu.due_date due_date\n" +
                    "\t,i.created_time enrollment_time\n" +
                    "\t,fa.village_id village_id\n" ;
        }

        // Each qualifying pair contributes only f1, the subcenter-side follow-up, to the IN set,
        // so the outer fu row per individual is that follow-up.
        joins = "\tFROM family fa\n" +
                "\t\tINNER JOIN individual i ON fa.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tINNER JOIN screening s ON i.id = s.individual_id\n" +
                "\t\tINNER JOIN follow_up fu ON i.id = fu.individual_id\n" +
                "\t\tleft join health_record h on h.individual_id = i.id\n" +
                "\t\twhere fu.id IN (SELECT DISTINCT f1.id FROM follow_up f1 \n" +
                "\t\tINNER JOIN follow_up f2 ON f1.screening_id=f2.screening_id AND f1.due_date = f2.due_date\n" +
                "\t\tWHERE f1.type = '"+FollowUpConstants.FollowUpType.E.toString()+"' AND f2.type = '"+FollowUpConstants.FollowUpType.E.toString()+"'\n" +
                "\t\tAND f1.completed = 0 AND f2.completed = 0\n" +
                "\t\tAND f1.active = 1 AND f2.active = 1\n" +
                "\t\tAND f1.to_facility = '"+ FacilityType.SUBCENTER.getId()+"'\n" +
                "\t\tAND f2.to_facility <> '"+FacilityType.SUBCENTER.getId()+"'\n" +
                "\t\tAND DATE(f1.due_date) BETWEEN '"+ to +"' AND '"+ from +"'" +
                " \n" +
                "\t\tAND DATE(f2.due_date) BETWEEN '"+ to +"' AND '"+ from +"'" +
                " \n " +
                ")\t\tAND (i.ind_state = 0" +
                " OR i.ind_state is NULL)" +
                " \n" +
                "\t\tAND p.type = 1" ;

        // The joins text ends with p.type = 1 and no trailing space, so the filter must start with
        // a space; GROUP BY i.id is added after it.
        String subQueryStr = selectQuery + joins + (filter!=null && !filter.isEmpty() ? filter : "");


        String finalQuery = subQueryStr + groupBy;

        return finalQuery;
    }

    /**
     * Sums the POP value from the JSON data of every subcenter_profile row in the user's villages
     * and returns it as an int; with no cursor or no first row the result stays 0.
     */
    public static int getTotalPopulation(){

        String totalPopulationQuery = "SELECT sum(json_extract(s.data, '$.POP'))" +
                " AS totalPopulation " +
                "FROM subcenter_profile s WHERE s.village_id IN ( "+villageSubquery()+")";


        int totalPopulation = 0;


        // The result column is read by its alias, so the alias in the query and the name passed to
        // getColumnIndexOrThrow must match.
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(totalPopulationQuery,null);
        if (cursor != null) {
            if(cursor.moveToFirst()){
                totalPopulation = cursor.getInt(cursor.getColumnIndexOrThrow("totalPopulation"));
            }
            cursor.close();
        }

        return totalPopulation;
    }

    /**
     * Loads the follow_up whose id column equals followupId, stamps it with transaction data,
     * stores the JSON response and saves it, then shows a short confirmation toast. When no row
     * matches, nothing is written and no toast appears. remarks must be non-null because
     * equalsIgnoreCase is called on it.
     */
    public static void updateFollowUpResponse(String gsonFacilityTypeResponse, String followupId,String txnType,String remarks) {

        List<follow_up> followups = followupDao.queryForEq("id", followupId);

        if (followups != null && !followups.isEmpty()) {

            follow_up dbFollowup = null;

            // Only the first matched row is updated.
            dbFollowup = followups.get(0);

            dbFollowup.setTxn_time(new Date());
            // Each save takes the current time and a fresh global transaction number before the
            // individual number is assigned.
            dbFollowup.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());

            //Setting subcenterid, individual transaction number and user id of the logged in user
            int indv_txn_num = AppHelper.nextIndvTxnNum(
                    DatabaseTableConfig.extractTableName(follow_up.class),
                    txnType,
                    AppHelper.getCurrentUser().getId(),
                    AppHelper.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao());
            dbFollowup.setIndv_txn_num(indv_txn_num);

            dbFollowup.setTxn_sub_center(AppHelper.getSubcenter().getId());
            dbFollowup.setTxn_user_id(AppHelper.getCurrentUser().getId());

            // A remark of Not Reachable, in any letter case, saves the response but leaves
            // completed unchanged, so an uncompleted follow-up still matches the completed = 0
            // conditions of the pending queries; any other remark marks it completed with the
            // current time.
            if(!remarks.equalsIgnoreCase("Not Reachable")){
                dbFollowup.setCompleted(true);
                dbFollowup.setCompleted_date(new Date());
            }

            dbFollowup.setResponse(gsonFacilityTypeResponse);
            // createOrUpdate writes the loaded row back because its id is already set.
            followupDao.createOrUpdate(dbFollowup);


            // Toast.makeText needs a thread with a Looper, so call this method from the UI thread.
            Toast.makeText(MainActivity.getInstance2().getApplicationContext(), MainActivity.getInstance2().getString(R.string.followupaction_updated), Toast.LENGTH_SHORT).show();
        }
    }


    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        // A null value stays null, and the string concatenation in the builders then writes the
        // text null into the literal.
        return value == null ? null : value.replace("'", "''");
    }

    // Selects the villages mapped to the logged-in user
    public static String villageSubquery() {

        // The current user id is read each time this string is built and placed in quotes; most
        // builders and getTotalPopulation embed it inside IN (...), so a query built after the
        // user changes uses the new user's villages.
        return "select village_id from lc_user_village_mapping where lc_user_id =  '"+AppHelper.getCurrentUser().getId()+"'";

    }

}
