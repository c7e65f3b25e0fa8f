/*
 * Robolectric tests for a patient's treatment screen, driven by taps as a user would make them.
 * Each test logs in a user with a role, creates one individual directly through the DAOs, opens
 * her patient screen and fills the Treatment form. Results are checked in the app's SQLite tables,
 * in the StubServer log and in the rows shown. Before each test WorkManager runs synchronously and
 * ncd.server points at a freshly restarted test server. The helpers share the activity and form
 * fields, so openPatient needs activity set first, and addMedicine and medicineRows need
 * openTreatmentTab or openForm first.
 */
package addtreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.village;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.util.SessionUtils;

/**
 * Screen 5's Add Treatment tab, shown to the CHO (role 25) alone: a BP prescription saves and, after
 * a sync, comes back from the server as the current medication; a medicine row without a name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTreatmentTest {

    /**
     * Each test sets this from its login helper before any other helper runs.
     */
    private MainActivity activity;

    @org.junit.Before
    public void pointAtStandIn() throws Exception {
        // With a synchronous executor, enqueued work finishes within the call that enqueues it, so
        // its effects exist by the next assertion.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The server restarts from stubs/server/seed.json, and the value restart returns becomes
        // ncd.server.
        System.setProperty("ncd.server", sync.StandIn.restart(java.nio.file.Paths.get("stubs/server/seed.json")));
        app.util.AppHelper.clearCachedEntities(); // a fresh process: Robolectric keeps statics between tests
    }

    @org.junit.After
    public void clearStandIn() {
        // System properties outlive a test in the JVM, so the address is cleared after each one.
        System.clearProperty("ncd.server");
    }

    /** The CHO's device registered here would refuse the sync tests' unsigned requests. */
    @org.junit.AfterClass
    public static void restartStandIn() throws Exception {
        // Restarts the server with a null seed path once every test in the class has run.
        sync.StandIn.restart(null);
    }
    /**
     * Root view of the Treatment tab, set by openTreatmentTab; the other helpers look up form
     * fields in it.
     */
    private View form;

    /** Enrols a woman in the logged-in user's subcentre and opens her patient screen (5). */
    private void openPatient() {
        DatabaseHelper db = activity.getDatabaseHelper();
        // The subcentre and village objects only carry ids for the family's and individual's
        // foreign keys; they are not created in the database here.
        subcenter sc = new subcenter();
        sc.setId("5001");
        village v = new village();
        v.setId("500101");
        family f = new family();
        f.setId("fam-1");
        f.setSubcenter_id(sc);
        f.setVillage_id(v);
        f.setTxn_time(new Date());
        db.getFamilyRuntimeExcetionDao().create(f);
        individual ind = new individual();
        // The record must carry Seed.INDIVIDUAL, because Seed.openPatient and the Seed queries in
        // these tests look up the patient by that id.
        ind.setId(org.daldanex.ncd.anm.Seed.INDIVIDUAL);
        ind.setName("Asha Devi");
        ind.setDate_of_birth(new Date(0));
        ind.setGender_id("F");
        ind.setFamily_id(f);
        ind.setSubcenter_id(sc);
        ind.setTxn_time(new Date());
        // additional_details gets an empty JSON object rather than being left unset.
        ind.setAdditional_details("{}");
        db.getIndividualRuntimeExcetionDao().create(ind);
        org.daldanex.ncd.anm.Seed.openPatient(activity, null);
    }

    /** Taps the Treatment tab as a user can; form is the screen it shows. */
    private void openTreatmentTab() {
        org.daldanex.ncd.anm.Seed.tap(activity.findViewById(R.id.care_area_add_treatment));
        // The save button's root view is the whole window, so later lookups by id reach every
        // field of the tab.
        form = activity.findViewById(R.id.save_btn).getRootView();
    }

    /** The Treatment tab, tapped as a user can, with a dated BP reading for a hypertension prescription. */
    private void openForm() throws Exception {
        openTreatmentTab();
        form.findViewById(R.id.date_tv).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.health_card_available_yes).performClick();
        form.findViewById(R.id.hypertension_cb).performClick();
        form.findViewById(R.id.declaration_cb).performClick();
        ((EditText) form.findViewById(R.id.systolic_et)).setText("150");
        ((EditText) form.findViewById(R.id.diastolic_et)).setText("95");
        ((EditText) form.findViewById(R.id.heart_rate_et)).setText("80");
        // Runs the work that the clicks and text changes posted, so the form is settled before
        // medicines are added.
        ShadowLooper.idleMainLooper();
    }

    private void addMedicine(String name) {
        form.findViewById(R.id.add_medicine_btn).performClick();
        // The new row exists only after the looper has run and the list has been laid out, which
        // medicineList does.
        ShadowLooper.idleMainLooper();
        RecyclerView list = medicineList();
        // The newest row is the last child, since the list lays out every row.
        View row = list.getChildAt(list.getChildCount() - 1);
        ((Spinner) row.findViewById(R.id.condition_spinner)).setSelection(1);
        ((Spinner) row.findViewById(R.id.freq_spinner)).setSelection(1);
        // Both spinners take index 1; idling runs whatever those selections posted before the text
        // fields are filled.
        ShadowLooper.idleMainLooper();
        ((AutoCompleteTextView) row.findViewById(R.id.medicine_auto_complete)).setText(name);
        ((EditText) row.findViewById(R.id.duration_et)).setText("30");
        ((EditText) row.findViewById(R.id.quant_used_et)).setText("30");
    }

    private long count(String table) {
        // The table name is concatenated into the SQL, so only the fixed names these tests pass
        // belong here. count(*) always returns exactly one row.
        android.database.Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /** The Treatment tab's medicine list, laid out so that its rows exist. */
    private RecyclerView medicineList() {
        RecyclerView list = form.findViewById(R.id.medicine_recycler_view);
        // RecyclerView creates child views only during layout. A 1000 by 5000 pixel layout leaves
        // room for every row these tests add, so getChildAt reaches each one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** The medicine names the Treatment tab's rows show. */
    private java.util.List<String> medicineRows() {
        RecyclerView list = medicineList();
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names are read from the rows' text fields, not from the adapter's data, so this checks
        // what the screen shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((AutoCompleteTextView) list.getChildAt(i).findViewById(R.id.medicine_auto_complete)).getText().toString());
        }
        return names;
    }

    @Test
    public void theChoRegisteredFromTheStartSavesAPrescriptionThatComesBackAfterASync() throws Exception {
        // Registers user 700003 through StartJourneysTest's journey rather than seeding a session;
        // the role preference it leaves must be 25.
        activity = new org.daldanex.ncd.anm.StartJourneysTest().register("700003");
        assertEquals(25, SessionUtils.getIntPreference("healthWorkerRole").intValue());
        openPatient();
        openForm();
        // Two of the stand-in seed's medicine_general rows (state 29).
        addMedicine("Amlodipine 5mg");
        addMedicine("Telmisartan 40mg");
        // AsyncTasks started by the save then run at once on the calling thread, so the saved rows
        // exist when the queries below run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        form.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one screening must sit at the "SHC Under Treatment" workflow action.
        android.database.Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT s.id FROM screening s JOIN workflow_action w ON w.id = s.workflow_action_id WHERE w.action = ?",
                new String[]{"SHC Under Treatment"});
        assertEquals(1, c.getCount());
        c.close();
        c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT data FROM portal_health_record WHERE health_record_type_id = 949", null);
        // The health record of type 949 must exist and its data must name both medicines.
        assertTrue(c.moveToFirst());
        String data = c.getString(0);
        c.close();
        assertTrue(data, data.contains("Amlodipine 5mg") && data.contains("Telmisartan 40mg"));
        assertTrue(count("follow_up") > 0);

        // The home's sync pushes the treatment; the tab, opened again, shows it from the server.
        activity.navigateTo(MainActivity.HOME, null);
        // Choosing the menu's sync item pushes the records. The server's log must report one
        // individual sent from 29-700003.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_sync));
        assertTrue(server.StubServer.logText().contains("of 1 individuals from 29-700003"));
        // Reopening the patient and the tab reloads the list from the sync. Seed.until waits for
        // both rows, and their order must match the order they were added.
        org.daldanex.ncd.anm.Seed.openPatient(activity, null);
        openTreatmentTab();
        org.daldanex.ncd.anm.Seed.until(() -> medicineRows().size() == 2);
        assertEquals(java.util.Arrays.asList("Amlodipine 5mg", "Telmisartan 40mg"), medicineRows());
    }

    @Test
    public void medicineWithoutNameIsRefused() throws Exception {
        // Seed.loggedIn starts a session for 29-700003 with role 25 directly, skipping the
        // registration journey.
        activity = org.daldanex.ncd.anm.Seed.loggedIn("29-700003", 25);
        openPatient();
        openForm();
        // A row with every field filled except the name is what the save must refuse.
        addMedicine("");
        // Counts taken before the save; a refused save must leave all three tables unchanged.
        long history = count("screening_history"), records = count("portal_health_record"), follow = count("follow_up");
        form.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please enter the medicine details", ShadowToast.getTextOfLatestToast());
        assertEquals(history, count("screening_history"));
        assertEquals(records, count("portal_health_record"));
        assertEquals(follow, count("follow_up"));
    }

    /** A photo picked as a supporting file is saved with its own bytes. */
    @Test
    public void aPickedPhotoIsSavedWithItsBytes() throws Exception {
        activity = org.daldanex.ncd.anm.Seed.loggedIn("29-700003", 25);
        openPatient();
        openForm();
        ((Spinner) form.findViewById(R.id.document_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // The upload button starts an activity for a result, which the test answers below in place
        // of a real picker.
        form.findViewById(R.id.upload_button).performClick();
        android.net.Uri photo = android.net.Uri.parse("content://picked/card.jpg");
        // The provider for the "picked" authority answers metadata queries with the name card.jpg
        // and a size of 4, matching the four bytes registered next.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("picked", new android.content.ContentProvider() {
            public boolean onCreate() { return true; }
            public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_display_name", "_size"});
                c.addRow(new Object[]{"card.jpg", 4});
                return c;
            }
            public String getType(android.net.Uri u) { return "image/jpeg"; }
            public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
            public int delete(android.net.Uri u, String s, String[] a) { return 0; }
            public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        });
        org.robolectric.Shadows.shadowOf(activity.getContentResolver())
                .registerInputStream(photo, new java.io.ByteArrayInputStream(new byte[]{-1, -40, -1, -39}));
        org.robolectric.shadows.ShadowActivity shown = org.robolectric.Shadows.shadowOf(activity);
        // Delivers RESULT_OK and the photo's URI to the request the upload button started, as a
        // picker would.
        shown.receiveResult(shown.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(photo));
        // Saving can finish after the result is handled, so the test waits for the one proof row.
        org.daldanex.ncd.anm.Seed.until(() -> count("tele_consult_proofs") == 1);
        // The stored file_content must equal the expected text form of exactly the four registered
        // bytes.
        assertEquals("/9j/2Q==", org.daldanex.ncd.anm.Seed.first(activity, "SELECT file_content FROM tele_consult_proofs"));
    }

    /** Each vitals history dialog asks the server for the patient it was made for. */
    @Test
    public void aHistoryDialogAsksForItsOwnPatient() throws Exception {
        activity = org.daldanex.ncd.anm.Seed.loggedIn("29-700003", 25);
        // The second dialog is created before the first is shown. If instances shared a patient
        // id, it would point at P-second, yet the server must be asked for P-first.
        HistoryPopUpFragment first = HistoryPopUpFragment.Companion.newInstance("P-first");
        HistoryPopUpFragment.Companion.newInstance("P-second");
        first.show(activity.getSupportFragmentManager(), "history");
        String asked = "/individual/P-first/initialAssessment/vitalsHistory";
        org.daldanex.ncd.anm.Seed.until(() -> server.StubServer.logText().contains(asked));
        assertTrue(server.StubServer.logText().contains(asked));
    }

    /** Binds one row view to the first medicine, then recycles it for the second, and types a name and duration. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private View recycledRow(RecyclerView.Adapter adapter) {
        // A bare FrameLayout serves as parent, and view type 0 is requested.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        // Binding one holder to position 0 and then 1 mimics a row scrolled off screen and reused
        // for another medicine.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        ((AutoCompleteTextView) holder.itemView.findViewById(R.id.medicine_auto_complete)).setText("Telmisartan 40mg");
        ((EditText) holder.itemView.findViewById(R.id.duration_et)).setText("7");
        return holder.itemView;
    }

    @Test
    public void aRecycledMedicineRowIsEditableAndWritesOnlyItsNewMedicine() throws Exception {
        activity = org.daldanex.ncd.anm.Seed.loggedIn("29-700003", 25);
        // The first medicine has a condition, source type 1 and a name; the second has only a
        // condition.
        org.daldanex.ncd.choaddtreatment.response.Medicine locked = new org.daldanex.ncd.choaddtreatment.response.Medicine(),
                open = new org.daldanex.ncd.choaddtreatment.response.Medicine();
        locked.setConditn("Tobacco");
        locked.setMedicineSourceType(1);
        locked.setName("Amlodipine 5mg");
        open.setConditn("Hypertension");
        app.medication.MedicineAdapter current = new app.medication.MedicineAdapter();
        current.setMedicines(new java.util.ArrayList<>(java.util.Arrays.asList(locked, open)), 0);
        // After the rebind the name field must be enabled. The typed name and duration must reach
        // only the second medicine, while the first keeps its name and an empty duration.
        assertTrue(recycledRow(current).findViewById(R.id.medicine_auto_complete).isEnabled());
        assertEquals(java.util.Arrays.asList("Amlodipine 5mg", ""), java.util.Arrays.asList(locked.getName(), locked.getDuratn()));
        assertEquals(java.util.Arrays.asList("Telmisartan 40mg", "7"), java.util.Arrays.asList(open.getName(), open.getDuratn()));

        // The same check runs on MedicineAdapter2 with prescriptions, where the first item's
        // source type is 2.
        org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed lockedRx = new org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed(),
                openRx = new org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed();
        lockedRx.setConditn("Tobacco");
        lockedRx.setMedicineSourceType(2);
        lockedRx.setName("Amlodipine 5mg");
        openRx.setConditn("Hypertension");
        app.medication.MedicineAdapter2 prescribed = new app.medication.MedicineAdapter2();
        prescribed.setMedicines(new java.util.ArrayList<>(java.util.Arrays.asList(lockedRx, openRx)));
        assertTrue(recycledRow(prescribed).findViewById(R.id.medicine_auto_complete).isEnabled());
        assertEquals(java.util.Arrays.asList("Amlodipine 5mg", ""), java.util.Arrays.asList(lockedRx.getName(), lockedRx.getDuratn()));
        assertEquals(java.util.Arrays.asList("Telmisartan 40mg", "7"), java.util.Arrays.asList(openRx.getName(), openRx.getDuratn()));
    }

    @Test
    public void theAnmsPatientScreenHasNoTreatmentTab() throws Exception {
        // User 29-700001 with role 4 opens the same kind of patient but must get no visible
        // treatment area.
        activity = org.daldanex.ncd.anm.Seed.loggedIn("29-700001", 4);
        openPatient();
        assertFalse(activity.findViewById(R.id.add_treatment_layout).isShown());
    }
}
