package app.util;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Queries over individuals that the enrolment and dashboard screens share. */
public class IndividualQueries {

    /**
     * Possible duplicates of a new individual: the photographs of active individuals whose name
     * sounds the same (soundex_individual), in the same village and of the same age.
     * idNumberClause is the callers' own SQL (" OR im.id_no = '...'", quotes doubled, or ""), so
     * a matching id number finds the individual whatever the name.
     */
    public static List<photograph> searchIndividualsBySoundex(String soundexName, String villageName, int age, String idNumberClause) {
        RuntimeExceptionDao<photograph, Integer> dao =
                MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        String query = "SELECT DISTINCT p.* FROM photograph p "
                + "JOIN individual i ON i.id = p.individual_id "
                + "LEFT JOIN family f ON f.id = i.family_id "
                + "LEFT JOIN village v ON v.id = f.village_id "
                + "LEFT JOIN soundex_individual sx ON sx.id = i.id "
                + "LEFT JOIN id_mgmt im ON im.individual_id = i.id "
                + "WHERE (i.ind_state = 0 OR i.ind_state IS NULL) AND ((sx.name = ? AND v.name = ? "
                + "AND cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', i.date_of_birth) AS INT) = ?)"
                + (idNumberClause == null ? "" : idNumberClause) + ")";
        GenericRawResults<photograph> rows = dao.queryRaw(query, dao.getRawRowMapper(),
                soundexName, villageName, String.valueOf(age));
        try {
            return rows.getResults();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The population of the subcenter: the "POP" of each village's profile (the first profile of
     * a village counts, as MainActivity.getPopulationByVillage reads it), summed.
     */
    public static int sumVillagePopulation(RuntimeExceptionDao<subcenter_profile, ?> profileDao) {
        Set<String> villages = new HashSet<>();
        int total = 0;
        for (subcenter_profile profile : profileDao.queryForAll()) {
            if (profile.getVillage_id() == null || profile.getData() == null
                    || !villages.add(profile.getVillage_id().getId())) {
                continue;
            }
            try {
                String population = new JSONObject(profile.getData()).optString("POP");
                if (!population.isEmpty()) {
                    total += Integer.parseInt(population.trim());
                }
            } catch (JSONException | NumberFormatException e) {
                // A profile without a readable population adds nothing.
            }
        }
        return total;
    }
}
