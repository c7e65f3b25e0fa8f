/*
 * Shows one family and its members: it reads the current family from PatientLandingFragment, loads
 * its active members through ORMLite DAOs taken from MainActivity's database helper, fills the
 * family-level text views, then appends one card per member. getView drives the flow by inflating
 * the layout and calling loadFamilyInfo, which must set the DAOs and view fields before it calls
 * addIndividualCard. Each card shows the member's photo, demographics, a CBAC score from the
 * newest 901 health record, a health ID and the first personal ID. It also shows either a
 * screening button or a finished-screening layout, chosen by whether every required record exists.
 * The fields currentIndividual, latestHealthRecord, aadharText and idTypeText are overwritten for
 * each card, so after loading they hold the last card's values.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import app.dialog.IdLabels;
import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.util.AppHelper;
import app.util.DateUtils2;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import views.FamilyMemberCardFactory;

public class FamilyLandingFragment extends Fragment {
    private Context context;

    /**
     * The context is later cast to Activity in getView, so it must be an Activity.
     */
    public FamilyLandingFragment(Context context) {
        this.context = context;
    }


    /**
     * Set again for each card: the newest 901 record of the member, or an empty health_record when
     * the member has none.
     */
    private health_record latestHealthRecord;
    private LinearLayout familyListLayout;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idDao;
    /**
     * Assigned in loadFamilyInfo together with the other DAOs. It stays null until that method
     * runs.
     */
    RuntimeExceptionDao<screening, Integer> screeningDao = null;


    /**
     * Reassigned for each card, so once loading ends it points at the last card's view.
     */
    TextView aadharText;
    TextView familyAddressText;
    private individual currentIndividual;
    private family currentFamily;

    /**
     * Queries the member's health records, screenings and IDs, inflates a card, adds it to
     * familyListLayout and fills it. Cards appear in the order of the calls, which is birth-date
     * order.
     */
    private void addIndividualCard( final individual indi, byte[] photo, boolean lastItem) {
        currentIndividual = indi;

        // Every list starts null. A query that throws leaves its list null, and the visibility
        // checks further down treat null the same as empty.
        List<health_record> latestByTxnTime = null;
        List<health_record> type901List = null;
        List<screening> breastScreenings = null;
        List<health_record> type902List = null;
        List<health_record> type903List = null;
        List<health_record> type904List = null;
        List<health_record> type905List = null;
        List<screening> oralScreenings = null;
        List<screening> cervicalScreenings = null;
        List<screening> diabetesScreenings = null;
        List<screening> hypertensionScreenings = null;
        try {
            // the newest record by transaction time supplies the CBAC score
            latestByTxnTime = healthRecordDao.queryBuilder().orderBy("TXN_TIME", false).where().eq("individual_id",
                    currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 901 ).query();
            // The 901 to 905 lists are only tested for non-emptiness. The raw clause keeps rows
            // whose ind_state is NULL, because a plain "!= 2" test is never true for NULL in SQL
            // and would drop them.
            type901List = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id",
                    currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id",901).query();
            type902List = healthRecordDao.queryBuilder().where().eq("individual_id",
                    currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 902).query();
            type903List = healthRecordDao.queryBuilder().where().eq("individual_id",
                    currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 903).query();
            type905List = healthRecordDao.queryBuilder().where().eq("individual_id",
                    currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id",905).query();
            type904List = healthRecordDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).
                    and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 904).query();
            // Only screenings whose workflow action differs from "Screening Initiated" count. The
            // screening type ids come from AppHelper.diseaseCodes.
            oralScreenings= screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            breastScreenings=screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            cervicalScreenings=screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            diabetesScreenings=screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            hypertensionScreenings=screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Hypertension")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            screeningDao.queryBuilder().where().eq("individual_id",currentIndividual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("General")).and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();
            // The query sorts TXN_TIME in descending order, so index 0 is the newest record.
            if (latestByTxnTime != null && latestByTxnTime.size() > 0) {
                latestHealthRecord = latestByTxnTime.get(0);
            } else {
                latestHealthRecord = new health_record();
            }
        } catch (SQLException e) {
            e.getMessage();
        }

        // The card is attached before it is filled, so a later failure still leaves a partly
        // filled card in the list.
        View rowFamilyMember = new FamilyMemberCardFactory(context).createView();

        familyListLayout.addView(rowFamilyMember);

        LinearLayout familyInfoIndLayout = (LinearLayout) rowFamilyMember.findViewById(R.id.family_info_ind_layout);
        // Tapping the member's info area opens the enrolment screen for this member.
        familyInfoIndLayout.setOnClickListener(v -> {
            openEnrolmentScreen(indi, v);
        });

        // add family members data
        ImageView beniImage = (ImageView) rowFamilyMember.findViewById(R.id.family_info_photo);

        beniImage.setPadding(5, 0, 0, 0);
        // A null array, or one with zero or one byte, leaves the layout's default image in place.
        if (photo != null && photo.length > 1) {
            beniImage.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        }

        TextView memberName = (TextView) rowFamilyMember.findViewById(R.id.family_info_name);
        memberName.setText(indi.getName());

        TextView memberAge = (TextView) rowFamilyMember.findViewById(R.id.family_info_age);
        memberAge.setText(DateUtils2.formatAge(indi.getDate_of_birth()));

        TextView memberGender = (TextView) rowFamilyMember.findViewById(R.id.family_info_gender);
        memberGender.setText(AppHelper.getLabelForCode(indi.getGender_id(), true));

        TextView memberMaritalStatus = (TextView) rowFamilyMember.findViewById(R.id.family_info_marital_status);
        memberMaritalStatus.setText(AppHelper.getLabelForCode(indi.getMarital_status(), false));

        TextView healthIdText = (TextView) rowFamilyMember.findViewById(R.id.patient_info_healthid);
        TextView cbacScore=(TextView) rowFamilyMember.findViewById(R.id.cbac_score);
        JSONObject scoreJSON = new JSONObject();
        try {
            // The record data is JSON, and the score sits under the nested key "911". If the key
            // is missing or the JSON is malformed, the card's score view keeps its layout text.
            if (latestHealthRecord != null && latestHealthRecord.getData() != null) {
                JSONObject additional_details = new JSONObject(latestHealthRecord.getData());
                if (additional_details.has("911")) {
                    scoreJSON = additional_details.getJSONObject("911");
                    if (scoreJSON.has("score")) {
                        cbacScore.setText(scoreJSON.optString("score"));
                    }
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        // familyAddressText is bound to the same view id as addressText, so every card overwrites
        // the family-level address with this member's family address, or with "-" when it is
        // empty.
        if (indi.getFamily_id().getAddress_details() != null && indi.getFamily_id().getAddress_details().length() > 0) {
            familyAddressText.setText(indi.getFamily_id().getAddress_details());
        } else {
            familyAddressText.setText("-");
        }

        List<id_mgmt> idList = null;
        try {
            // Drops id_type 51 and sorts by id_type in ascending order, so idList.get(0) is the
            // lowest remaining type. For example, types 52, 57 and 58 put 52 first.
            QueryBuilder<id_mgmt, Integer> queryBuilder = idDao.queryBuilder();
            queryBuilder.orderBy("id_type", true);
            Where where = queryBuilder.where();
            where.ne("id_type", 51).and().eq("individual_id", indi.getId());
            PreparedQuery<id_mgmt> preparedQuery = queryBuilder.prepare();
            idList = idDao.query(preparedQuery);
        } catch (SQLException e) {
            e.getMessage();
        }

        aadharText = (TextView) rowFamilyMember.findViewById(R.id.family_info_aadhar);
        idTypeText = (TextView) rowFamilyMember.findViewById(R.id.textview_id_type);
        if (idList != null && idList.size() > 0) {


            String tempId = "-";
            boolean isHealthIdExist = false;

            // First pass: find the first type 58 entry with a number. The list is sorted, so any
            // type 57 entry comes before it and its number is already in tempId when the listener
            // captures it. If there are several 57 entries, the last one before the 58 wins.
            for (int j = 0; j < idList.size(); j++) {
                if (idList.get(j).getId_type() == 57) {
                    tempId = idList.get(j).getId_no();
                }
                // name and id_no are captured for each entry so the click listener's message uses
                // the values of the 58 entry that matched.
                String name = idList.get(j).getIndividual_id().getName();
                String id_no = idList.get(j).getId_no();
                if (idList.get(j).getId_type() == 58) {
                    if (idList.get(j).getId_no() != null) {
                        isHealthIdExist = true;

                        healthIdText.setText(idList.get(j).getId_no());
                        
                        // The health ID is styled as a link. Tapping it shows a dialog with the
                        // member's name, the health ID and the temporary ID, or "-" when no 57
                        // entry came first.
                        healthIdText.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.blue));
                        healthIdText.setPaintFlags(healthIdText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        String finalTempId = tempId;
                        healthIdText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String msg = MainActivity.getInstance2().getString(R.string.temp_id_name) + " " + name
                                        + " is " + id_no + MainActivity.getInstance2().getString(R.string.temp_id_value)
                                        + finalTempId;
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.getInstance2());
                                builder1.setTitle(MainActivity.getInstance2().getString(R.string.temp_id));
                                builder1.setMessage(msg);
                                builder1.setCancelable(true);
                                builder1.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        });
                        // Stops at the first usable 58 entry, so later 58 entries are ignored.
                        break;
                    }
                }
            }

            // Fallback: show the first type 57 number with a " {Temp}" suffix. If there is none
            // either, show "-".
            if (!isHealthIdExist) {
                for (int j = 0; j < idList.size(); j++) {
                    if (idList.get(j).getId_type() == 57) {
                        if (idList.get(j).getId_no() != null) {
                            isHealthIdExist = true;
                            healthIdText.setText(idList.get(j).getId_no() + " {Temp}");
                            break;
                        }
                    }
                }

                if (!isHealthIdExist)
                {
                    healthIdText.setText("-");
                }
            }

            // Fills the personal ID slot from the lowest id_type only. Because 52 to 56 sort
            // before 58 and 60, they take priority. A first entry of type 57, or of a type not
            // listed here, leaves both views at their layout defaults. For example, [57, 58] shows
            // nothing here.
            if (idList.get(0) != null) {
                if (idList.get(0).getId_type() == 55) {
                    if (idList.get(0).getId_no() != null) {
                        String panID = idList.get(0).getId_no();

                        idTypeText.setText(IdLabels.panLabel);
                        aadharText.setText(panID);
                    }
                } else if (idList.get(0).getId_type() == 52) {
                    if (idList.get(0).getId_no() != null) {
                        String voterId = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.voterIdLabel);
                        aadharText.setText(voterId);

                    }
                } else if (idList.get(0).getId_type() == 54) {
                    if (idList.get(0).getId_no() != null) {
                        String liecenceId = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.licenseLabel);
                        aadharText.setText(liecenceId);
                    }
                } else if (idList.get(0).getId_type() == 53) {
                    if (idList.get(0).getId_no() != null) {
                        String seccID = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.seccLabel);
                        aadharText.setText(seccID);
                    }
                } else if (idList.get(0).getId_type() == 56) {
                    if (idList.get(0).getId_no() != null) {
                        String nprID = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.nprLabel);
                        aadharText.setText(nprID);
                    }
                } else if (idList.get(0).getId_type() == 58) {
                    if (idList.get(0).getId_no() != null) {
                        String healthID = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.healthIdLabel);
                        aadharText.setText(healthID);
                    }
                } else if (idList.get(0).getId_type() == 60) {
                    if (idList.get(0).getId_no() != null) {
                        String otherID = idList.get(0).getId_no();
                        idTypeText.setText(IdLabels.otherLabel);
                        aadharText.setText(otherID);
                    }
                }
            }

        } else {
            // A member with no IDs besides type 51 gets the personal_id_asha label and "-".
            idTypeText.setText(MainActivity.getInstance2().getString(R.string.personal_id_asha));
            aadharText.setText("-");
        }

        // A null or empty mobile number is shown as "-".
        TextView memberMobileNo = (TextView) rowFamilyMember.findViewById(R.id.family_info_mobile);
        if (indi.getMobile_number() != null && !indi.getMobile_number().isEmpty()) {
            memberMobileNo.setText(indi.getMobile_number());
        } else {
            memberMobileNo.setText("-");
        }

        final Button screeningButton = (Button) rowFamilyMember.findViewById(R.id.family_info_screening);
        final LinearLayout screeningLayout = (LinearLayout) rowFamilyMember.findViewById(R.id.family_info_screening2);

        // The button is shown by default and swapped for the finished layout only when every
        // required list is non-empty.
        screeningButton.setVisibility(View.VISIBLE);
        screeningLayout.setVisibility(View.GONE);

        // Gender is compared case-insensitively with the male string resource. Males need records
        // 901 to 904 plus oral, diabetes and hypertension screenings.
        if (indi.getGender_id().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.male))) {

            if (type901List != null && type901List.size() > 0 && type902List != null && type902List.size() > 0 && type903List != null && type903List.size() > 0 && type904List != null && type904List.size() > 0
                    && oralScreenings != null && oralScreenings.size() > 0 && diabetesScreenings != null && diabetesScreenings.size() > 0 && hypertensionScreenings != null && hypertensionScreenings.size() > 0) {

                screeningButton.setVisibility(View.GONE);
                screeningLayout.setVisibility(View.VISIBLE);
            }
        } else {


            // Any other gender also needs a 905 record and breast and cervical screenings.
            if (type901List != null && type901List.size() > 0 && type902List != null && type902List.size() > 0 && type903List != null && type903List.size() > 0 && type904List != null && type904List.size() > 0 && type905List != null && type905List.size() > 0
                    && oralScreenings != null && oralScreenings.size() > 0 && breastScreenings != null && breastScreenings.size() > 0 && cervicalScreenings != null && cervicalScreenings.size() > 0 && diabetesScreenings != null && diabetesScreenings.size() > 0 && hypertensionScreenings != null && hypertensionScreenings.size() > 0) {
                screeningButton.setVisibility(View.GONE);
                screeningLayout.setVisibility(View.VISIBLE);
            }

        }
        // individual detail for screening
        screeningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("cphm_id", indi.getId());
                args.putString("family_id", indi.getFamily_id().getId());
                args.putString("to_screen", "screening");
                MainActivity.getInstance2().navigateTo(5, args);
            }
        });

    }

    private TextView rationCardText, healthInsuranceText, familySizeText, addressText;
    private TextView idTypeText;
    private Button addFamilyButton;
    

    /**
     * Fetches the DAOs first, because addIndividualCard queries them for every member.
     */
    private void loadFamilyInfo(final View view) {

        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        idDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
       
        rationCardText = (TextView) view.findViewById(R.id.family_info_ration_card);
        healthInsuranceText = (TextView) view.findViewById(R.id.family_info_health_insurance);
        familySizeText = (TextView) view.findViewById(R.id.family_info_familysize);
        addressText = (TextView) view.findViewById(R.id.family_info_address);
        // Both fields refer to the same view, which the member cards later overwrite.
        familyAddressText = (TextView) view.findViewById(R.id.family_info_address);
        

        familyListLayout = (LinearLayout) view.findViewById(R.id.linearlayout_family_rowholder);

        // Adding a family member goes through openAddFamily, which does nothing until
        // currentFamily is set below.
        addFamilyButton = (Button) view.findViewById(R.id.add_new_family);
        addFamilyButton.setOnClickListener(v -> {
            openAddFamily(v);
        });

        // When there is no current family, no members are loaded and every family-level view keeps
        // its layout text.
        family family = PatientLandingFragment.getInstance().getCurrentFamily();

        List<individual> individuals = null;
        if (family != null) {

            currentFamily = PatientLandingFragment.getInstance().getCurrentFamily();
            try          {
                // Loads members whose ind_state is 0 or NULL, with the oldest first by date of
                // birth. A failed query leaves individuals null, so no cards are drawn.
                individuals = individualDao.queryBuilder().orderBy("date_of_birth", true).where()
                        .eq("family_id", currentFamily.getId()).and()
                        .raw("(ind_state=" + 0 + " or ind_state is NULL)").query();
            } catch (SQLException e) {
                e.getMessage();
            }
            // All family-level fields, not only the ration value, are filled only when additional
            // details exist.
            if (currentFamily.getAdditional_details() != null) {
                JSONObject additional_details;
                try {
                    // A JSON parse error skips only the ration value. Address, contact and size
                    // are still filled afterwards.
                    additional_details = new JSONObject(currentFamily.getAdditional_details());
                    if (additional_details.has("ration")) {
                        rationCardText.setText(additional_details.optString("ration"));
                    } else {
                        rationCardText.setText("-");
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }

                if (currentFamily.getAddress_details() != null) {
                    addressText.setText(currentFamily.getAddress_details());
                } else {
                    addressText.setText("-");
                }
                if (currentFamily.getContact_detail() != null && !currentFamily.getContact_detail().isEmpty()) {
                    // The family's contact detail is what this view shows. Null or empty becomes
                    // "-".
                    healthInsuranceText.setText(currentFamily.getContact_detail());
                } else {
                    healthInsuranceText.setText("-");
                }
                if (individuals != null && individuals.size() > 0) {
                    // The size counts every active member returned by the query, including members
                    // whose card is skipped below for lack of a photo.
                    familySizeText.setText(Integer.toString(individuals.size()));
                } else {
                    familySizeText.setText("-");
                }
            }
        }

        if (individuals != null && individuals.size() > 0) {
            for (int i = 0; i < individuals.size(); i++) {
                List<photograph> photo = new ArrayList<>();
                try {
                    // Only type 1 photographs are read, and only the first one found is shown. A
                    // member with none gets no card, and a failed query leaves an empty list,
                    // which also skips the member.
                    photo = photographDao.queryBuilder().where().eq("individual_id", individuals.get(i).getId()).and().eq("type", 1).query();
                } catch (SQLException e) {
                    e.getMessage();
                }

                if (null != photo && photo.size() > 0) {
                    // The last argument is true only for the final index of the member list.
                    addIndividualCard( individuals.get(i), photo.get(0).getPhoto(), i == individuals.size()-1);
                }
            }
        }


    }

    /**
     * Enrolment and screening both go to destination 5 with the same two ids, and only the
     * to_screen value differs.
     */
    private static void openEnrolmentScreen(individual individual, View v) {
        Bundle args = new Bundle();
        args.putString("cphm_id", individual.getId());
        args.putString("family_id", individual.getFamily_id().getId());
        args.putString("to_screen", "enrolment");
        MainActivity.getInstance2().navigateTo(5, args);
    }

    /**
     * With no loaded family this returns without navigating. Otherwise it opens destination 5 with
     * an empty cphm_id and no to_screen key.
     */
    private void openAddFamily(View v) {
        if (currentFamily == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("family_id", currentFamily.getId());
        args.putString("cphm_id", "");
        MainActivity.getInstance2().navigateTo(5, args);
    }

    /**
     * Each call inflates a new layout with no parent and runs loadFamilyInfo again, so every call
     * repeats all queries and returns a distinct view.
     */
    @Override
    public View getView()
    {
        Activity activity = (Activity) context;
        View view = activity.getLayoutInflater().inflate(R.layout.family_landing, null);
        loadFamilyInfo( view);
        return view;
    }


}
