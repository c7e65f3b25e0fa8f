/*
 * Shows a general-disease screen for the current patient with two tabs, a management screen and a
 * referral form, that take turns filling one scroll view. getView inflates the layout and calls
 * bindViews, which looks up views and database access objects, fills the collapsible patient
 * header from PatientLandingFragment and wires the click listeners. It then clicks the manage
 * label, so the manage tab opens first. Both tab methods need bindViews to have run, since they
 * use the fields it sets. Tapping the header photo or name toggles the patient info panel on
 * PatientLandingFragment.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.help.PatientLandingFragment;

import app.util.SessionUtils;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.screening;

public class GeneralDiseaseFragment extends Fragment {

    ScrollView patientScroll;
    private ScrollView diseaseScroll = null;
    private ImageButton diseaseButton;
    private TextView titleBar;
    RuntimeExceptionDao<screening, Integer> screeningDao = null;
    RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    public ImageButton collapseButton;
    public TextView collapseName;
    public GeneralDiseaseFragment selfRef;
    private Context context;
    private TextView manageButton;
    private TextView referralButton;
    private TextView manageTabButton;
    private TextView referralTabButton;

    /**
     * The context is kept for getView, which casts it to Activity to get a layout inflater, so it
     * must be an Activity.
     */
    public GeneralDiseaseFragment(Context context){
        this.context = context;
    }

    /**
     * Replaces the scroll content with a new GeneralDiseaseScreen view and restyles the labels:
     * the active tab and button become dark blue and bold, while the other tab turns white and the
     * other button black with normal weight.
     */
    private void showManageTab(View view){
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        diseaseButton.setBackgroundResource(R.drawable.diseasegeneral);
        // A ScrollView holds only one direct child, so the old tab's view is removed before the
        // new one is added.
        diseaseScroll.removeAllViews();
        showTitle(context.getString(R.string.general_disease), 0,0);
        GeneralDiseaseScreen gds = new GeneralDiseaseScreen(context);
        View layout = gds.createView();
        diseaseScroll.addView(layout);

        manageTabButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        referralTabButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        manageButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        manageButton.setTypeface(null,Typeface.BOLD);
        referralButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        referralButton.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Mirrors showManageTab with the colours swapped, and puts a new GeneralReferralForm view into
     * the scroll view.
     */
    private void showReferralTab(View view){
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        diseaseButton.setBackgroundResource(R.drawable.diseasegeneral);
        diseaseScroll.removeAllViews();
        showTitle(context.getString(R.string.general_disease), 0,0);
        GeneralReferralForm form = new GeneralReferralForm(context);
        View layout = form.createView();
        diseaseScroll.addView(layout);

        manageTabButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        referralTabButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        referralButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        referralButton.setTypeface(null, Typeface.BOLD);
        manageButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        manageButton.setTypeface(null, Typeface.NORMAL);
    }


    /**
     * Must run before either tab method, because those methods use the views and labels looked up
     * here.
     */
    public void bindViews(View view){
        patientScroll = (ScrollView) MainActivity.getInstance2().findViewById(R.id.scrollPatientLanding);
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

        diseaseScroll = view.findViewById(R.id.scrollview_general_diseases);
        titleBar = view.findViewById(R.id.screen_title_bar);
        diseaseButton = view.findViewById(R.id.screen_disease);

        collapseButton = view.findViewById(R.id.collapse_button_general);
        collapseButton.setOnClickListener(v -> onCollapseClicked(v));
        collapseName = view.findViewById(R.id.collapse_name_general);
        collapseName.setOnClickListener(v -> onCollapseNameClicked(v));

        // The photo is decoded only when the byte array has more than one byte; otherwise the
        // button keeps the image it had in the layout.
        if (PatientLandingFragment.getInstance().getPhotoBytes()!= null && PatientLandingFragment.getInstance().getPhotoBytes().length > 1) {
            Bitmap b = BitmapFactory.decodeByteArray(PatientLandingFragment.getInstance().getPhotoBytes(), 0, PatientLandingFragment.getInstance().getPhotoBytes().length);
            collapseButton.setImageBitmap(b);
        }
        collapseName.setText(PatientLandingFragment.getInstance().getCurrentIndividual().getName());

        manageButton = view.findViewById(R.id.general_manage);
        referralButton = view.findViewById(R.id.general_referral);
        manageTabButton = view.findViewById(R.id.general_manage_tab);
        referralTabButton = view.findViewById(R.id.general_referral_tab);

        manageButton.setOnClickListener(v -> showManageTab(v));
        referralButton.setOnClickListener(v -> showReferralTab(v));

    }

    // Inflates the landing layout, binds its views and opens the manage tab
    @Override
    public View getView() {
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a null root the view is not attached to any parent, and the caller gets the bare
        // view back.
        View view = inflater.inflate(R.layout.general_disease_landing, null);
        this.selfRef = this;

        bindViews(view);

        // This fires the listener set in bindViews, so showManageTab runs and fills the scroll
        // view before the view is returned.
        manageButton.performClick();

        return view;
    }
    protected void showTitle(String title, int nextTable, int prevTable) {
        SessionUtils.hideKeyboard();
        // Scrolls back to the top so the newly added tab content starts at its first line.
        diseaseScroll.scrollTo(0, 0);

        diseaseButton.setVisibility(View.VISIBLE);

        titleBar.setText(title);
    }

    private static void onCollapseClicked(View view){
        PatientLandingFragment.getInstance().togglePatientInfo();
    }

    private static void onCollapseNameClicked(View view){
        PatientLandingFragment.getInstance().togglePatientInfo();
    }
}
