package org.daldanex.ncd.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.daldanex.ncd.anm.staging.R;

import addtreatment.AddTreatmentFragment;

import carearea.CareAreaState;

import app.alvarex.GeneralDiseaseFragment;
import app.alvarex.NcdScreeningFragment;
import app.alvarex.FamilyLandingFragment;
import app.alvarex.SummaryFragment;
import app.alvarex.EnrolmentFragment;

/**
 * Hosts one care-area tab at a time inside the health_tab_container child. setSelectedCareArea
 * swaps the content view.
 */
public class PatientHealthHistory extends ConstraintLayout {

    public View inflatedView = null;

    public ConstraintLayout tabContainer;

    int selectedCareArea;

    public PatientHealthHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The hosting Context must be an Activity, or this cast throws. Inflating with this view
        // as root attaches the layout's views as children here.
        inflatedView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.patient_health_history, this);
        // Must run after the inflate above, because health_tab_container only exists once the
        // layout is attached.
        bindTabContainer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Call this only after onFinishInflate, because tabContainer is null until then. Any value
     * outside 0 to 5 is stored but leaves the tab content and CareAreaState unchanged.
     */
    public void setSelectedCareArea(int careArea) {
        selectedCareArea = careArea;
        // Each case clears the container before adding, so only one tab's view is shown. Only case
        // 3 sets CareAreaState to 1; every other case sets 0.
        switch (careArea) {
            case 0:
                CareAreaState.setCareArea(0);
                tabContainer.removeAllViews();
                FamilyLandingFragment familyLandingFragment = new FamilyLandingFragment(getContext());
                tabContainer.addView(familyLandingFragment.getView());
                break;
            case 1:
                CareAreaState.setCareArea(0);
                tabContainer.removeAllViews();
                EnrolmentFragment enrolmentFragment = new EnrolmentFragment(getContext());
                tabContainer.addView(enrolmentFragment.getView());
                break;
            case 2:
                CareAreaState.setCareArea(0);
                tabContainer.removeAllViews();
                GeneralDiseaseFragment generalDiseaseFragment = new GeneralDiseaseFragment(getContext());
                tabContainer.addView(generalDiseaseFragment.getView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                break;
            case 3:
                CareAreaState.setCareArea(1);
                tabContainer.removeAllViews();
                NcdScreeningFragment enrolFragment = new NcdScreeningFragment(getContext(), false);
                tabContainer.addView(enrolFragment.getView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                break;
            case 4:
                CareAreaState.setCareArea(0);
                tabContainer.removeAllViews();
                SummaryFragment summaryFragment = new SummaryFragment(getContext());
                tabContainer.addView(summaryFragment.getView());

                break;
            case 5:
                CareAreaState.setCareArea(0);
                tabContainer.removeAllViews();
                AddTreatmentFragment addTreatmentFragment = new AddTreatmentFragment(getContext());
                tabContainer.addView(addTreatmentFragment.getView());
                break;
        }
    }

    /**
     * Returns the last value passed to setSelectedCareArea, even if it matched no case.
     */
    public int getSelectedCardArea() {
        return selectedCareArea;
    }

    public void bindTabContainer(){
        tabContainer = ((ConstraintLayout) findViewById(R.id.health_tab_container));
    }
}
