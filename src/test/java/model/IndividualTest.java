package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The search list's rules: the CBAC score is fetched only while none is known; age from birth date or query. */
public class IndividualTest {

    @Test
    public void cbacScoreIsFetchedOnlyWhileUnknown() {
        Individual withScore = new Individual();
        withScore.setScore("6");
        assertFalse(withScore.isCbacRefreshNeeded());

        Individual withoutScore = new Individual();
        assertTrue(withoutScore.isCbacRefreshNeeded());
        // what fetchCbacScore does when the record has no score
        withoutScore.setCbacScore("-");
        withoutScore.setLoading(false);
        assertFalse(withoutScore.isCbacRefreshNeeded());
    }

    @Test
    public void ageComesFromBirthDateElseFromQuery() {
        Individual individual = new Individual();
        assertEquals(0, individual.getAge());
        individual.setAge(41);
        assertEquals(41, individual.getAge());
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -35);
        dob.add(Calendar.DAY_OF_MONTH, 1);
        individual.setDateOfBirth(dob.getTime());
        assertEquals(34, individual.getAge());
    }
}
