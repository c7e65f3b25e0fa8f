/*
 * Shows one patient's landing screen. A row of six radio-button tabs switches the shared
 * PatientHealthHistory widget between care areas. Above it sits a collapsible panel with the
 * individual's photo, name, age, IDs, address and contact, read through ORMLite DAOs.
 * onViewCreated first loads medicine names with a raw SQL query; initViews then binds the views,
 * reads the fragment arguments and picks the first tab with performClick, loading the individual
 * or family beforehand. Static fields hold the live instance, the selected tab code and two
 * callbacks, so other screens can reach this fragment and receive camera photos or file-picker
 * results, which onActivityResult converts or forwards.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.base.widgets.PatientHealthHistory;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.utils.TouchImageView;

import app.alvarex.NcdScreeningFragment;

import app.util.FollowUpConstants;
import app.util.ByteArrayListener;
import app.util.IntentListener;
import app.util.DateUtils2;
import app.util.SessionUtils;
import app.util.AppHelper;

import carearea.CareAreaState;

public class PatientLandingFragment extends Fragment {
    /**
     * Tab code written by each show*Tab method and read by onKeyBack and getSelectedTab. Being
     * static, it outlives any one fragment instance and is 0 until a tab is first shown.
     */
    private static int selectedTab;
    /**
     * Registered in onCreateView and onResume only when empty, and cleared in onPause, so
     * getInstance returns null while no instance is resumed.
     */
    private static PatientLandingFragment instance;
    /**
     * Static so a listener set through one instance keeps receiving photos after that instance
     * goes away; each setPhotoCallback call replaces the previous listener.
     */
    private static ByteArrayListener photoCallback;

    /**
     * Receives file-picker result intents from deliverResult; it is static for the same reason as
     * photoCallback and is replaced on each setResultCallback call.
     */
    private static IntentListener resultCallback;

    /**
     * Refuses to switch, with a toast and no style change, when no family id is known; otherwise
     * it makes the family label bold white and dims every other label to white70.
     */
    private void showFamilyTab(View view) {
        if (familyId == null || familyId.isEmpty()) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.family_details_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        familyRadio.setTypeface(null, Typeface.BOLD);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);


        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);

        // In this class true goes with the panel being GONE, which matches togglePatientInfo: on
        // true it shows the panel and flips the flag to false.
        patientInfoVisible = true;
        patientInfoLayout.setVisibility(View.GONE);
        // Code 60 is exposed through getSelectedTab; onKeyBack reacts only to 69, so this tab gets
        // default back handling.
        selectedTab = 60;
        // Each tab drives the health history widget with its own index: family 0, profile 1,
        // general 2, screening 3, summary 4, add treatment 5.
        healthHistory.setSelectedCareArea(0);
    }

    /**
     * Has no precondition, unlike the other tabs, which is why initViews falls back to this tab
     * whenever no individual is loaded or no arguments are given.
     */
    private void showProfileTab(View view) {
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        profileRadio.setTypeface(null, Typeface.BOLD);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        patientInfoVisible = true;
        patientInfoLayout.setVisibility(View.GONE);

        selectedTab = 61;
        healthHistory.setSelectedCareArea(1);
    }

    /**
     * Requires a non-empty cphmId and a currentIndividual, so loadIndividual must have found a
     * record first; otherwise a toast asks the user to complete the profile and the tab stays as
     * it was.
     */
    private void showGeneralTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || currentIndividual == null) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileRadio.setTypeface(null, Typeface.NORMAL);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        generalRadio.setTypeface(null, Typeface.BOLD);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);

        patientInfoVisible = true;
        patientInfoLayout.setVisibility(View.GONE);
        selectedTab = 25;
        healthHistory.setSelectedCareArea(2);
    }

    /**
     * Same guard as the general tab. Unlike most tabs, screening shows the patient info panel
     * (VISIBLE, flag false) rather than hiding it.
     */
    private void showScreeningTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || currentIndividual == null) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        screeningRadio.setTypeface(null, Typeface.BOLD);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);

        // 69 is the code onKeyBack checks before sending back presses into the screening flow.
        selectedTab = 69;
        patientInfoVisible = false;
        patientInfoLayout.setVisibility(View.VISIBLE);
        healthHistory.setSelectedCareArea(3);
    }

    /**
     * Same guard as the general tab. The tab is only reachable when initViews has made
     * addTreatmentLayout visible for the health-worker role check.
     */
    private void showAddTreatmentTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || currentIndividual == null) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        addTreatmentRadio.setTypeface(null, Typeface.BOLD);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);

        patientInfoVisible = true;

        selectedTab = 63;
        patientInfoLayout.setVisibility(View.GONE);

        // A repeated click on an already-active add treatment area skips calling
        // setSelectedCareArea again.
        if (healthHistory.getSelectedCardArea() != 5) {
            healthHistory.setSelectedCareArea(5);
        }
    }

    /**
     * Same guard as the general tab. Summary shows the patient info panel like screening does,
     * with care area index 4 and tab code 62.
     */
    private void showSummaryTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || currentIndividual == null) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);

        profileRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);

        generalRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);

        screeningRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);

        addTreatmentRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);

        summaryRadio.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
        summaryRadio.setTypeface(null, Typeface.BOLD);

        patientInfoVisible = false;

        selectedTab = 62;
        patientInfoLayout.setVisibility(View.VISIBLE);

        healthHistory.setSelectedCareArea(4);
    }

    /**
     * Installed as the view's key listener in onResume. Any ACTION_UP of back is consumed at once,
     * so only ACTION_DOWN reaches the screening check. Returning false hands the key to the
     * activity's normal back handling. Example: on tab 69 with screening step 2, ACTION_DOWN calls
     * refreshLanding and returns true; at step 0 it returns false.
     */
    private static boolean onKeyBack(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // On the screening tab, back steps through the screening flow first
        if (selectedTab == 69 && keyCode == KeyEvent.KEYCODE_BACK) {
            if (NcdScreeningFragment.getCurrentStep() > 0) {
                NcdScreeningFragment.getInstance().refreshLanding();
                return true;
            }
        }
        return false;
    }

    /**
     * Retake button of the photo dialog. It closes the dialog, then starts the camera with the
     * request code that showPhotoDialog chose for the slot; that code is -1 if no valid slot was
     * ever given.
     */
    private void onPhotoSetClick(View view) {
        photoDialog.dismiss();
        launchCamera(pendingRequestCode);
    }


    /**
     * The first argument is filled by loadIndividual with the individual's name. The message is
     * built from string resources joined with the id and the temp id. MainActivity is the context,
     * so this static method needs no fragment reference.
     */
    private static void showTempIdDialog(String disease, String id, String tempid, View
            view) {
        String messageBody = MainActivity.getInstance().getString(R.string.temp_id_name) +
                " " +
                disease + " is " +
                id + MainActivity.getInstance().getString(R.string.temp_id_value) + tempid;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(MainActivity.getInstance().getString(R.string.temp_id)).setMessage(messageBody)
                .setCancelable(true)
                .setPositiveButton(MainActivity.getInstance().getString(R.string.ok),
                        (dialog, which) -> onTempIdOk(dialog, which)
                );
        builder.create().show();
    }


    /**
     * Returns the last tab code set by any instance, even one that is already gone; 0 before any
     * tab is shown.
     */
    public static int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Tab labels and their underline indicators. The show*Tab methods style the chosen label white
     * and bold and dim the rest to white70 with normal weight.
     */
    private RadioButton familyRadio;
    private RadioButton profileRadio;
    private RadioButton generalRadio;
    private RadioButton screeningRadio;
    private ImageView familyIndicator;
    private ImageView profileIndicator;
    private ImageView generalIndicator;
    private ImageView screeningIndicator;
    private RadioButton summaryRadio;
    private ImageView summaryIndicator;

    /**
     * addTreatmentLayout wraps the add treatment tab and is shown only by the role check in
     * initViews.
     */
    private RadioButton addTreatmentRadio;
    private ImageView addTreatmentIndicator;
    private LinearLayout addTreatmentLayout;
    /**
     * Toggled by setAgeLessInfoVisible.
     */
    private TextView ageLessInfo;
    /**
     * Public so other classes holding getInstance can show, hide or relabel the collapsible header
     * directly.
     */
    public LinearLayout patientInfoLayout;
    public ImageButton collapseButton;
    public TextView collapseName;

    /**
     * All DAOs are assigned in initViews, so loadIndividual and loadFamily only work after it has
     * run.
     */
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idDao;
    private RuntimeExceptionDao<photograph, Integer> photoDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private ImageView photoView;
    private TextView nameView;
    private TextView ageView;
    private TextView genderView;
    private TextView maritalStatusView;
    private TextView aadharView;
    /**
     * After loadIndividual this holds the newest screening by created_time, or an empty screening
     * object when the individual has none; it is never null at that point.
     */
    screening latestScreening;

    private TextView addressView;
    private TextView contactView;
    private TextView healthIdView;
    /**
     * Public so other classes can switch the care area widget through getInstance.
     */
    public PatientHealthHistory healthHistory;

    /**
     * Set from arguments; loadIndividual overwrites familyId with the id of the loaded
     * individual's family.
     */
    private String familyId;
    private String cphmId;
    private family currentFamily;
    private individual currentIndividual;
    /**
     * Bytes of the stored type 1 photo from loadIndividual; null when none was found.
     */
    private byte[] photoBytes;

    /**
     * Slot passed to the last showPhotoDialog call, used to choose the retake request code.
     */
    private int photoSlot;
    private Dialog photoDialog;

    ArrayList<String> stringList = new ArrayList<String>();
    /**
     * Filled by loadMedicineNames with a placeholder prompt at index 0 followed by the medicine
     * names; null before onViewCreated.
     */
    String[] medicineNames = null;
    /**
     * Comes from the CP_from_server argument; false when absent.
     */
    private boolean fromServer = false;
    public boolean patientInfoVisible = true;
    private TextView idTypeView;
    /**
     * Set from the followup argument or through setFollowUp.
     */
    private boolean followUp = false;
    /**
     * These follow-up fields stay at their defaults unless the matching argument key is present;
     * followType comes from the type argument only on the followup path.
     */
    public String primaryKey = "";
    public String followDisease = "";
    public String followAction = "";
    public int followType = 0;
    public String followKey = "";
    String careArea;
    /**
     * Number of the last id_type 57 row seen before the loop in loadIndividual stops; "" when
     * there is none. It is not cleared between loads.
     */
    String tempId = "";
    /**
     * Set by showPhotoDialog for slots 1–4 and read by onPhotoSetClick; -1 until a valid slot is
     * given.
     */
    int pendingRequestCode = -1;

    @SuppressLint("SetTextI18n")
    private void loadIndividual() {
        List<individual> list;
        try {
            list = individualDao.query(individualDao.queryBuilder().where().eq("id", cphmId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (list.isEmpty()) {
            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_record_cphmid) + cphmId, Toast.LENGTH_SHORT).show();
            return;
        }
        currentIndividual = list.get(0);
        currentFamily = currentIndividual.getFamily_id();
        familyId = currentFamily.getId();

        List<screening> listScreenings = null;
        try {
            // Ordering created_time descending puts the newest screening first.
            listScreenings = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", currentIndividual.getId()).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (listScreenings != null && listScreenings.size() > 0) {
            latestScreening = listScreenings.get(0);
        } else {
            latestScreening = new screening();
        }
        List<id_mgmt> list1;
        try {
            // Fetches this individual's ID rows except id_type 51, sorted by id_type ascending.
            // The first row is therefore the lowest remaining type, which picks the ID label
            // below.
            list1 = idDao.query(idDao.queryBuilder().orderBy("id_type", true).where().ne("id_type", 51).and().eq("individual_id", cphmId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Because of the ascending sort, 57 rows come before 58 rows, so tempId is already set
        // when the first 58 row with a number is reached. That row goes into healthIdView as blue,
        // underlined, clickable text and ends the loop. Example: types 52, 57 (T1) and 58 (H1) set
        // tempId to T1, then show H1; a click opens a dialog with the name, H1 and T1.
        boolean healthFound = false;
        if (list1 != null && list1.size() > 0) {
            for (int i = 0; i < list1.size(); i++) {
                if (list1.get(i).getId_type() == 57) {
                    tempId = list1.get(i).getId_no();
                }
                // Copies into finals on each pass because the click lambda captures them; the
                // lambda's view argument is not used by showTempIdDialog beyond being passed in.
                final String disease1 = list1.get(i).getIndividual_id().getName();
                final String id1 = list1.get(i).getId_no();
                if (list1.get(i).getId_type() == 58
                        && list1.get(i).getId_no() != null) {
                    final String tempid1 = tempId;

                    healthIdView.setText(list1.get(i).getId_no());
                    healthIdView.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.blue));
                    healthIdView.setPaintFlags(healthIdView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    healthIdView.setOnClickListener(view -> showTempIdDialog(disease1, id1, tempid1, view));
                    healthFound = true;
                    break;
                } else {
                    continue;
                }
            }
            // Without a 58 row the temp id is shown with a " {Temp}" suffix, or "-" when there is
            // none. Example: a lone 57 row T1 shows "T1 {Temp}".
            if (!healthFound) {
                if (!tempId.isEmpty()) {
                    healthIdView.setText(tempId + " {Temp}");
                } else {
                    healthIdView.setText("-");
                }
            }

            // Labels the lowest-type row as 55, 52, 54, 53, 56 or 60, each mapped to its own
            // string resource. Any other type, or a null number, leaves idTypeView and aadharView
            // showing whatever they held before.
            if (list1.get(0) != null) {
                if (list1.get(0).getId_type() == 55
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.pan));
                    aadharView.setText(list1.get(0).getId_no());
                } else if (list1.get(0).getId_type() == 52
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.voterID));
                    aadharView.setText(list1.get(0).getId_no());
                } else if (list1.get(0).getId_type() == 54
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.license));
                    aadharView.setText(list1.get(0).getId_no());
                } else if (list1.get(0).getId_type() == 53
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.secc));
                    aadharView.setText(list1.get(0).getId_no());
                } else if (list1.get(0).getId_type() == 56
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.npr));
                    aadharView.setText(list1.get(0).getId_no());
                } else if (list1.get(0).getId_type() == 60
                        && list1.get(0).getId_no() != null) {
                    idTypeView.setText(getString(R.string.other));
                    aadharView.setText(list1.get(0).getId_no());
                }
            }

            else {
                idTypeView.setText(getString(R.string.personal_id_asha));
                aadharView.setText("-");
            }

        } else {
            aadharView.setText("-");
            healthIdView.setText("-");
        }

        List<photograph> list2;
        try {
            // Only a type 1 photo is read. It is used only when its bytes are non-empty; otherwise
            // photoView and photoBytes keep their previous values.
            list2 = photoDao.query(photoDao.queryBuilder().where().eq("individual_id", cphmId).and().eq("type", 1).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (list2 != null && list2.size() > 0 &&
                list2.get(0).getPhoto() != null && list2.get(0).getPhoto().length > 0) {
            setPhotoFromBytes(list2.get(0).getPhoto());
            photoBytes = list2.get(0).getPhoto();
        }
        // A null surname becomes "", which leaves a trailing space. Names over 20 characters are
        // cut to 20 plus "...": a 25-character name becomes 23 characters.
        String name = currentIndividual.getName() + " " + (currentIndividual.getSurname() == null ? "" : currentIndividual.getSurname());
        if (name.length() > 20) {
            name = name.substring(0, 20) + "...";
        }
        nameView.setText(name);
        collapseName.setText(name);

        Date dob = currentIndividual.getDate_of_birth();
        // Age comes from DateUtils2.getAge. Gender and marital status labels come from
        // AppHelper.getLabelForCode, with true for gender and false for marital status.
        ageView.setText("" + DateUtils2.getAge(dob));
        genderView.setText(""
                + AppHelper.getLabelForCode(currentIndividual.getGender_id(), true));
        maritalStatusView.setText(AppHelper.getLabelForCode(currentIndividual.getMarital_status(), false));
        // Address comes from the individual's family; a null or empty full address or mobile
        // number is shown as "-".
        if (currentIndividual.getFamily_id().getFullAddress() != null && !currentIndividual.getFamily_id().getFullAddress().isEmpty()) {
            addressView.setText(currentIndividual.getFamily_id().getFullAddress());
        } else {
            addressView.setText("-");
        }
        if (currentIndividual.getMobile_number() != null && !currentIndividual.getMobile_number().isEmpty()) {
            contactView.setText(currentIndividual.getMobile_number());
        } else {
            contactView.setText("-");
        }
    }

    /**
     * OK handler of the quick-enrollment dialog; it only cancels the dialog.
     */
    private static void onQuickEnrollOk(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Used when no individual id is given. It loads the family by familyId, and currentFamily
     * stays unchanged when nothing matches.
     */
    private void loadFamily() {
        List<family> list;
        try {
            list = familyDao.query(familyDao.queryBuilder().where().eq("id", familyId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (list != null && list.size() > 0) {
            currentFamily = list.get(0);
        }
    }

    /**
     * Decodes the whole array into a bitmap; BitmapFactory returns null for bytes it cannot
     * decode, and a null array fails on photo.length.
     */
    private void setDialogImage(TouchImageView dialogImage, byte[] photo) {
        dialogImage.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
    }

    private void onPhotoCancel(View view) {
        photoDialog.dismiss();
    }

    /**
     * Same decoding as setDialogImage, but into the panel's photo view.
     */
    private void setPhotoFromBytes(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        photoView.setImageBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.patient_landing_page, container, false);
        if (instance == null) {
            instance = this;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard before the fragment is torn down.
        SessionUtils.hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clearing instance here makes getInstance return null while the fragment is off screen;
        // onResume restores it.
        super.onPause();
        instance = null;

    }

    /**
     * Shows a photo in a dialog with options to cancel or retake it
     *
     * @param data the photo data
     */
    public void showPhotoDialog(final byte[] data, int photoSlot) {
        this.photoSlot = photoSlot;
        photoDialog = new Dialog(MainActivity.getInstance());
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.setContentView(R.layout.view_photo_dialog);
        TouchImageView dialogImage = (TouchImageView) photoDialog.findViewById(R.id.img);
        setDialogImage(dialogImage, data);

        Button cancelButton = (Button) photoDialog.findViewById(R.id.numberpicker_cancel);
        cancelButton.setOnClickListener(view -> onPhotoCancel(view));

        Button setButton = (Button) photoDialog.findViewById(R.id.numberpicker_set);

        // Maps slots 1–4 to request codes 591–594, the inverse of photoSlotFor. Any other slot
        // leaves pendingRequestCode at its previous value. A new dialog replaces photoDialog on
        // each call.
        if (this.photoSlot == 1) {
            pendingRequestCode = 591;
        } else if (this.photoSlot == 2) {
            pendingRequestCode = 592;
        } else if (this.photoSlot == 3) {
            pendingRequestCode = 593;
        } else if (this.photoSlot == 4) {
            pendingRequestCode = 594;
        }

        setButton.setOnClickListener(view -> onPhotoSetClick(view));
        photoDialog.show();
        // Hides the keyboard after the dialog appears.
        SessionUtils.hideKeyboard();
    }

    /**
     * Launch the phone camera intent
     */
    public void launchCamera(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starting the intent through the host activity sends the result to the activity's
        // onActivityResult rather than straight to this fragment.
        getActivity().startActivityForResult(takePictureIntent, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this fragment after onPause cleared the static instance.
        if (instance == null) {
            instance = this;
        }
        // The view must be focusable and hold focus for its key listener to receive back key
        // events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> onKeyBack(v, keyCode, event));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Medicine names are loaded first, so medicineNames is already filled when initViews
        // selects the first tab.
        super.onViewCreated(view, savedInstanceState);
        loadMedicineNames();
        initViews(view);
    }

    public void setAgeLessInfoVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden notice takes no layout space.
        if (visible) {
            ageLessInfo.setVisibility(View.VISIBLE);
        } else {
            ageLessInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Launch the file picker
     */
    public void launchFilePicker(int requestCode) {
        String[] mimeTypes = {"image/*", "application/pdf"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        getActivity().startActivityForResult(Intent.createChooser(intent, "ChooseFile"), requestCode);
    }

    private void loadMedicineNames() {
        // Takes medicines for the current district's state plus those with state_id 0 or null; the
        // state id is joined into the SQL text.
        String sql = "Select medicine_name from medicine_general where state_id = "
                + AppHelper.getDistrict().getState_id().getId() + " OR state_id = 0 OR state_id IS NULL";

        Cursor cursor = MainActivity.getInstance().getDatabaseHelper().getdbInstance().rawQuery(sql, null);
        cursor.moveToFirst();

        // The array has one extra slot for the placeholder at index 0. Example: three rows give
        // [select_default_value, m1, m2, m3]; zero rows give a single select_string entry.
        if (cursor.getCount() > 0) {
            medicineNames = new String[cursor.getCount() + 1];
            medicineNames[0] = getString(R.string.select_default_value);
            int i = 1;
            while (!cursor.isAfterLast()) {
                medicineNames[i++] = cursor.getString(0);
                cursor.moveToNext();
            }
        } else {
            medicineNames = new String[1];
            medicineNames[0] = getString(R.string.select_string);
        }
        cursor.close();
    }

    public void setFollowUp(boolean b) {
        // Overrides the followup flag read from the arguments.
        this.followUp = b;
    }

    /**
     * Initialise views and load the patient from the fragment arguments
     */
    private void initViews(View view) {
        // Resets the shared care area state to 0 before any tab is chosen.
        CareAreaState.setCareArea(0);
        // DAOs come from the activity's database helper and must be set before any load method
        // below runs.
        familyDao = MainActivity.getInstance().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        individualDao = MainActivity.getInstance().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        idDao = MainActivity.getInstance().getDatabaseHelper().getIDRuntimeExcetionDao();
        photoDao = MainActivity.getInstance().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        screeningDao = MainActivity.getInstance().getDatabaseHelper().getScreeningRuntimeDao();

        patientInfoLayout = (LinearLayout) view.findViewById(R.id.patient_info_layout);

        collapseButton = (ImageButton) view.findViewById(R.id.collapse_button);
        collapseButton.setOnClickListener(view1 -> onCollapseClick(view1));

        collapseName = (TextView) view.findViewById(R.id.collapse_name);
        collapseName.setOnClickListener(view12 -> onCollapseNameClick(view12));

        photoView = (ImageView) view.findViewById(R.id.patient_info_photo);
        nameView = (TextView) view.findViewById(R.id.patient_info_name);
        ageView = (TextView) view.findViewById(R.id.patient_info_age);
        genderView = (TextView) view.findViewById(R.id.patient_info_gender);
        maritalStatusView = (TextView) view.findViewById(R.id.patient_info_marital_status);
        addressView = (TextView) view.findViewById(R.id.patient_info_address);
        idTypeView = (TextView) view.findViewById(R.id.textview_id_type);
        aadharView = (TextView) view.findViewById(R.id.patient_info_aadhar);
        contactView = (TextView) view.findViewById(R.id.patient_info_cntct);
        healthIdView = (TextView) view.findViewById(R.id.patient_info_healthid);
        healthHistory = (PatientHealthHistory) view.findViewById(R.id.patient_health_history);
        ageLessInfo = (TextView) view.findViewById(R.id.age_less_info);

        familyRadio = (RadioButton) view.findViewById(R.id.care_area_family);
        familyIndicator = (ImageView) view.findViewById(R.id.radio_one);

        profileRadio = (RadioButton) view.findViewById(R.id.care_area_profile);
        profileIndicator = (ImageView) view.findViewById(R.id.radio_two);

        generalRadio = (RadioButton) view.findViewById(R.id.care_area_general);
        generalIndicator = (ImageView) view.findViewById(R.id.radio_three);

        screeningRadio = (RadioButton) view.findViewById(R.id.care_area_screening);
        screeningIndicator = (ImageView) view.findViewById(R.id.radio_four);

        summaryRadio = (RadioButton) view.findViewById(R.id.care_area_summary);
        summaryIndicator = (ImageView) view.findViewById(R.id.radio_six);

        addTreatmentLayout = (LinearLayout) view.findViewById(R.id.add_treatment_layout);

        addTreatmentRadio = (RadioButton) view.findViewById(R.id.care_area_add_treatment);
        addTreatmentIndicator = (ImageView) view.findViewById(R.id.radio_five);

        // The add treatment tab is shown only for health worker role 25, and only while
        // FollowUpConstants.hideAddTreatment is false.
        if (SessionUtils.getInteger("healthWorkerRole").intValue() == 25) {
            if (!FollowUpConstants.hideAddTreatment) {
                addTreatmentLayout.setVisibility(View.VISIBLE);
            }
        }

        familyRadio.setOnClickListener(view1 -> showFamilyTab(view1));
        profileRadio.setOnClickListener(view1 -> showProfileTab(view1));
        generalRadio.setOnClickListener(view1 -> showGeneralTab(view1));
        screeningRadio.setOnClickListener(view1 -> showScreeningTab(view1));
        addTreatmentRadio.setOnClickListener(view1 -> showAddTreatmentTab(view1));
        summaryRadio.setOnClickListener(view1 -> showSummaryTab(view1));
        // Arguments choose the start path, checked in this order: followup, quick_enrollment,
        // general_screen, missing cphmId, then the default. The screening paths call
        // loadIndividual before performClick because showScreeningTab rejects a null
        // currentIndividual.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("cphm_id")) {
                cphmId = args.getString("cphm_id");
            }
            if (args.containsKey("family_id")) {
                familyId = args.getString("family_id");
            }
            // Read without a containsKey check, so careArea is null when the key is absent.
            careArea = args.getString("care_area");
            if (args.containsKey("primary_key")) {
                primaryKey = args.getString("primary_key");
            }
            if(args.containsKey("followDisease")) {
                followDisease = args.getString("followDisease");
            }
            if (args.containsKey("followKey")) {
                followKey = args.getString("followKey");
            }
            if (args.containsKey("followAction")) {
                followAction = args.getString("followAction");
            }
            if (args.containsKey("CP_from_server")) {
                fromServer = args.getBoolean("CP_from_server");
            }
            // Besides picking the tab, the follow-up path stores the follow type and flag from the
            // arguments.
            if (args.containsKey("followup")) {
                loadIndividual();
                followType = args.getInt("type");
                followUp = args.getBoolean("followup");
                screeningRadio.performClick();
            } else if (args.containsKey("quick_enrollment")) {
                if (args.getBoolean("quick_enrollment")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                    builder.setTitle(MainActivity.getInstance().getString(R.string.individual_information))
                            .setMessage(MainActivity.getInstance().getString(R.string.quick_enrollment)
                                    + " "
                                    + MainActivity.getInstance().getString(R.string.saved_successfully))
                            .setPositiveButton(MainActivity.getInstance().getString(R.string.ok), (dialog, which) -> onQuickEnrollOk(dialog, which));
                    builder.create().show();
                    // Removing the key keeps the success dialog from showing again if initViews
                    // runs later with the same arguments.
                    args.remove("quick_enrollment");
                    loadIndividual();
                    screeningRadio.performClick();
                }
            } else if (args.containsKey("general_screen")) {
                // Removed for the same reason as quick_enrollment, so a later run with these
                // arguments takes another branch.
                args.remove("general_screen");
                loadIndividual();
                screeningRadio.performClick();
            } else if (cphmId == null || cphmId.isEmpty()) {
                currentIndividual = null;
                loadFamily();
                profileRadio.performClick();
            } else {
                loadIndividual();

                // to_screen "enrolment" opens the profile tab. A followDisease of "General" is
                // cleared before screening opens, and any other value opens screening as is. With
                // no to_screen key the profile tab opens.
                if (args.containsKey("to_screen")) {
                    if (args.getString("to_screen").equals("enrolment")) {
                        profileRadio.performClick();    }
                    else if(args.containsKey("followDisease") && args.getString("followDisease").equals("General"))
                    {
                        followDisease = "";
                        screeningRadio.performClick();
                    }
                    else {
                        screeningRadio.performClick();
                    }
                } else {
                    profileRadio.performClick();
                }

            }
        } else {
            // No arguments at all: clear any ids and records, then open the guard-free profile
            // tab.
            resetState();
            profileRadio.performClick();
        }

    }


    /**
     * Clears only ids and loaded records; views, follow-up fields and the static callbacks are
     * left as they are.
     */
    public void resetState() {
        cphmId = null;
        familyId = null;
        currentIndividual = null;
        currentFamily = null;
    }

    /**
     * Forwards a captured photo to the registered photo callback
     *
     * @param photoBytes photo data
     * @param photoSlot  the photo slot
     */
    private static void deliverPhoto(byte[] photoBytes, int photoSlot) {
        // Does nothing when no photo callback is registered, so a captured photo is dropped.
        if (photoCallback != null) {
            photoCallback.onBytesReceived(photoBytes, photoSlot);
        }
    }

    /**
     * Forwards a file picker result to the registered result callback
     *
     * @param fileData result intent
     */
    private static void deliverResult
    (Intent fileData) {
        // Does nothing when no result callback is registered.
        if (resultCallback != null) {
            resultCallback.handleIntent(fileData);
        }
    }

    /**
     * Set a photo callback
     *
     * @param callback the photo callback
     */
    public void setPhotoCallback(ByteArrayListener callback) {
        // Writes a static field from an instance method, so the callback stays in place after this
        // fragment is gone.
        photoCallback = callback;
    }

    public void setResultCallback(IntentListener callback) {
        resultCallback = callback;
    }

    /**
     * Dismisses the temp id dialog.
     */
    private static void onTempIdOk(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static PatientLandingFragment getInstance() {
        // Returns null between onPause and the next onCreateView or onResume.
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and null data. Code 65373 is forwarded as an intent, while
        // 591–594 are treated as camera results.
        if (data != null && resultCode == Activity.RESULT_OK) {

            if (requestCode == 65373) {
                PatientLandingFragment.deliverResult
                        (data);
            } else if (requestCode == 591 ||
                    requestCode == 592 ||
                    requestCode == 593 ||
                    requestCode == 594) {
                // The camera puts its bitmap in the "data" extra. It is re-encoded as JPEG at
                // quality 70 and passed on with its slot; for example, request 593 gives slot 3.
                Bitmap imgbitmp = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                imgbitmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                deliverPhoto(bytes.toByteArray(), photoSlotFor(requestCode));
            }
        }
    }

    /**
     * Inverse of the mapping in showPhotoDialog: 591 to 594 become slots 1 to 4, and any other
     * code becomes 0.
     */
    private int photoSlotFor(int requestCode) {
        if (requestCode == 591) {
            return 1;
        }
        if (requestCode == 592) {
            return 2;
        }
        if (requestCode == 593) {
            return 3;
        }
        if (requestCode == 594) {
            return 4;
        }
        return 0;
    }

    /**
     * Flips the flag and the panel together, so a true flag means the panel is hidden. Example:
     * after showFamilyTab (true, GONE), one toggle gives false and VISIBLE.
     */
    public void togglePatientInfo() {
        if (patientInfoVisible) {
            patientInfoVisible = false;
            patientInfoLayout.setVisibility(View.VISIBLE);
        } else {
            patientInfoVisible = true;
            patientInfoLayout.setVisibility(View.GONE);
        }
    }

    private void onCollapseNameClick(View view) {
        // Tapping the collapsed name toggles the panel just like the collapse button.
        togglePatientInfo();
    }

    private void onCollapseClick(View view) {
        togglePatientInfo();
    }

    public String[] getMedicineNames() {
        // Null before onViewCreated; otherwise it has at least the placeholder entry.
        return medicineNames;
    }

    public family getCurrentFamily() {
        // Null unless loadIndividual or loadFamily found a record since the last resetState.
        return currentFamily;
    }

    public String getFollowKey() {
        return followKey;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public individual getCurrentIndividual() {
        // Null when no cphmId was given or after resetState; a failed lookup leaves the earlier
        // value in place.
        return currentIndividual;
    }

    public byte[] getPhotoBytes() {
        // Null unless loadIndividual found a non-empty type 1 photo.
        return photoBytes;
    }

    public boolean isFromServer() {
        // Value of the CP_from_server argument, or false when it was absent.
        return fromServer;
    }

}
