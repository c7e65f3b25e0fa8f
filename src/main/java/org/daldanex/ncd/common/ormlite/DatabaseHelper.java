/*
 * Opens and migrates the app's SQLCipher-backed database through ORMLite, and hands out lazily
 * created RuntimeExceptionDao objects for the mapped entities. For a new file, onCreate builds
 * every table, writes a trigger-control row and then fills sync_table_list through
 * updateSyncTables, which ends by preparing triggers. For an older file, onUpgrade runs each
 * version step above the stored version in order, then calls updateSyncTables on every upgrade.
 * The database field and the DAO fields are per-instance caches: each getter fills its field on
 * first use, and close resets them so later calls fetch fresh ones. The password is read from
 * SessionUtils whenever a connection is opened.
 */
package org.daldanex.ncd.common.ormlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import app.log.ResponseError;

import net.sqlcipher.database.SQLiteDatabase;

import app.util.SessionUtils;

/**
 * As an OrmLiteSqliteOpenHelper, the framework runs onCreate for a file with no stored version and
 * onUpgrade when the stored version is lower than DATABASE_VERSION; both happen when the first
 * connection is opened.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The schema version written into the file. Raising it makes the framework call onUpgrade with
     * the old value, so each raise needs its own `oldVersion < N` block there, placed after the
     * existing ones.
     */
    private static final int DATABASE_VERSION = 13;    // set Database version here.
    /**
     * Used only to reach default SharedPreferences: upgrade step 4 and
     * clearSearchCacheSharedPrefs.
     */
    Context mContext;
    /**
     * Cached writable connection. It stays null until getdbInstance or setDBInstance opens one,
     * onUpgrade points it at the connection being upgraded, and close resets it to null.
     */
    SQLiteDatabase database = null;
    /**
     * Each DAO field below starts null and is filled by its getter on first call. close sets every
     * one of them back to null, so after close each getter asks ORMLite for its DAO again.
     */
    private RuntimeExceptionDao<state, Integer> stateRuntimeDao = null;
    private RuntimeExceptionDao<district, Integer> districtRuntimeDao = null;
    private RuntimeExceptionDao<taluka, Integer> talukRuntimeDao = null;
    private RuntimeExceptionDao<block, Integer> blockRuntimeDao = null;
    private RuntimeExceptionDao<phc, Integer> phcRuntimeDao = null;
    private RuntimeExceptionDao<subcenter, Integer> subCenterRegisterRuntimeDao = null;
    private RuntimeExceptionDao<subcenter_profile, Integer> subCenterProfileRegisterRuntimeDao = null;
    private RuntimeExceptionDao<village, Integer> villageRegisterRuntimeDao = null;
    private RuntimeExceptionDao<lc_user, Integer> loginRuntimeDao = null;
    private RuntimeExceptionDao<program, Integer> programRuntimeDao = null;
    private RuntimeExceptionDao<workflow_action, Integer> workflowActionRuntimeDao = null;
    private RuntimeExceptionDao<health_record_type, Integer> healthRecordTypeRuntimeDao = null;
    private RuntimeExceptionDao<hospital, Integer> hospitalRuntimeDao = null;
    private RuntimeExceptionDao<constant, Integer> constantTableRuntimeDao = null;
    private RuntimeExceptionDao<rule, Integer> rulesRuntimeDao = null;
    private RuntimeExceptionDao<db_codes, Integer> dbCodesRuntimeDao = null;
    private RuntimeExceptionDao<content_page, Integer> contentPageRuntimeDao = null;
    private RuntimeExceptionDao<id_data_dump, Integer> IDDumpTableRuntimeDao = null;
    private RuntimeExceptionDao<lc_user_village_mapping, Integer> villageMappingRuntimeDao = null;
    private RuntimeExceptionDao<tablet_txn_mgmt, Integer> txnDetailRuntimeDao = null;
    private RuntimeExceptionDao<individual_txn_mgmt, Integer> indTxnTableRuntimeDao = null;
    /**
     * A second cache for the subcenter_profile entity, separate from
     * subCenterProfileRegisterRuntimeDao; each of the two getters fills only its own field.
     */
    private RuntimeExceptionDao<subcenter_profile, Integer> anmProfileRuntimeDao = null;
    private RuntimeExceptionDao<family, Integer> familyRuntimeDao = null;
    private RuntimeExceptionDao<individual, Integer> individualRuntimeDao = null;
    private RuntimeExceptionDao<individual_lite, Integer> individualLiteRuntimeDao = null;
    private RuntimeExceptionDao<id_mgmt, Integer> idRuntimeDao = null;
    private RuntimeExceptionDao<workFlowActionIDPriority, Integer> workFlowActionIdPriorityRuntimeDao=null;
    private RuntimeExceptionDao<screening, Integer> screeningRuntimeDao = null;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryRuntimeDao = null;
    private RuntimeExceptionDao<health_record, Integer> healthRecordRuntimeDao = null;
    private RuntimeExceptionDao<photograph, Integer> photographRuntimeDao = null;
    private RuntimeExceptionDao<follow_up, Integer> followupRuntimeDao = null;
    private RuntimeExceptionDao<portal_health_record, Integer> portalHealthRecordRuntimeDao = null;
    private RuntimeExceptionDao<portal_health_record_history, Integer> portalHealthRecordHistoryRuntimeDao = null;
    private RuntimeExceptionDao<tele_consult_proofs, Integer> teleConsultProofDao = null;
    private RuntimeExceptionDao<sync_status, Integer> syncStatusRuntimeDao = null;
    private RuntimeExceptionDao<sync_table_list, Integer> syncTableListRuntimeDao = null;
    private RuntimeExceptionDao<help_tickets, Integer> HelpTicketsTableRuntimeDao = null;
    private RuntimeExceptionDao<soundex_individual, Integer> soundexRuntimeDao = null;
    private RuntimeExceptionDao<autofill_data, Integer> autoFillRuntimeDao = null;
    private RuntimeExceptionDao<fcm_messages, Integer> fcmMessagesRuntimeDao = null;
    private RuntimeExceptionDao<updated_individual_sync, Integer> updatedIndividualSyncIntegerRuntimeExceptionDao=null;

    public DatabaseHelper(Context context) {
        // Passes the file name, no cursor factory, the schema version and the password from
        // SessionUtils. The password is read here once, and read again each time getdbInstance or
        // setDBInstance opens a connection.
        super(context, "cphc_ncd.db", null, DATABASE_VERSION, SessionUtils.getDbPassword());
        mContext = context;

    }

    /**
     * Writes false under "searchCacheLoaded", so code reading that key treats the search cache as
     * not built. Upgrade steps 8 and 9 call this just before they drop and recreate autofill_data
     * (and soundex_individual in step 9), which keeps the flag in line with the emptied tables.
     */
    private void clearSearchCacheSharedPrefs() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("searchCacheLoaded", false);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see false as soon as this returns.
        editor.apply();
    }

    /**
     * Builds one sync_table_list row per synced table, saves each row with createOrUpdate, then
     * prepares triggers on db. It is called at the end of onCreate and at the end of every
     * onUpgrade, so a table registered here reaches both fresh installs and upgraded files.
     */
    private void updateSyncTables(SQLiteDatabase db) {
        // Every master row passes the table name first, then "full", "pull", "active" and a key
        // column. The name is a plain string, not an entity class, so renaming an entity's table
        // does not change the name stored here.
        sync_table_list stateTable = new sync_table_list("state", "full", "pull",
                "active", "id");

        sync_table_list districtTable = new sync_table_list("district", "full", "pull",
                "active", "id");

        sync_table_list talukaTable = new sync_table_list("taluka", "full", "pull",
                "active", "id");

        sync_table_list blockTable = new sync_table_list("block", "full", "pull",
                "active", "id");

        sync_table_list phcTable = new sync_table_list("phc", "full", "pull",
                "active", "id");

        sync_table_list subcenterTable = new sync_table_list("subcenter", "full", "pull",
                "active", "id");

        sync_table_list villageTable = new sync_table_list("village", "full", "pull",
                "active", "id");

        sync_table_list lc_userTable = new sync_table_list("lc_user", "full", "pull",
                "active", "id");

        sync_table_list programTable = new sync_table_list("program", "full", "pull",
                "active", "id");

        sync_table_list workflowActionTable = new sync_table_list("workflow_action", "full", "pull",
                "active", "id");

        sync_table_list contantTable = new sync_table_list("constant", "full", "pull",
                "active", "id");

        sync_table_list rulesTable = new sync_table_list("rule", "full", "pull",
                "active", "id");

        sync_table_list db_codesTable = new sync_table_list("db_codes", "full", "pull",
                "active", "id");

        sync_table_list content_pageTable = new sync_table_list("content_page", "full", "pull",
                "active", "id");

        // medicine_general and the two incentive tables are created in onCreate and registered for
        // sync here, but this helper has no DAO getter for them.
        sync_table_list medicine_generalTable = new sync_table_list("medicine_general", "full", "pull",
                "active", "id");

        sync_table_list lc_user_village_mappingTable = new sync_table_list("lc_user_village_mapping", "full", "pull",
                "active", "id");

        sync_table_list incentive_indicatorsTable = new sync_table_list("incentive_indicators", "full", "pull",
                "active", "id");

        sync_table_list incentive_configure_detailsTable = new sync_table_list("incentive_configure_details", "full", "pull",
                "active", "id");

        // The only master row whose last argument is workflow_action_id instead of id.
        sync_table_list workflow_action_id_priorityTable = new sync_table_list("workflow_action_id_priority", "full", "pull",
                "active", "workflow_action_id");

        // Insert the master tables into the list
        getSyncTableListRuntimeExcetionDao().createOrUpdate(stateTable);
        // createOrUpdate chooses between insert and update from the entity's id field as ORMLite
        // maps it for sync_table_list.
        getSyncTableListRuntimeExcetionDao().createOrUpdate(districtTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(talukaTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(blockTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(phcTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(subcenterTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(villageTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(lc_userTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(programTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(workflowActionTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(contantTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(rulesTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(db_codesTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(content_pageTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(medicine_generalTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(lc_user_village_mappingTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(incentive_indicatorsTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(incentive_configure_detailsTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(workflow_action_id_priorityTable);

        // here are the transaction tables
        sync_table_list idDataDumpTable = new sync_table_list("id_data_dump", "incremental", "push+pull",
                    "active", "id");
        // The transaction, profile and individual tables switch to "incremental" with "push+pull",
        // unlike the "full"/"pull" master rows above.
        getSyncTableListRuntimeExcetionDao().createOrUpdate(idDataDumpTable);

        // The only incremental row whose last argument is txn_user_id instead of id.
        sync_table_list tablet_txn_mgmtTable = new sync_table_list("tablet_txn_mgmt", "incremental", "push+pull",
                "active", "txn_user_id");
        sync_table_list indtxn_mgmtTable = new sync_table_list("individual_txn_mgmt", "incremental", "push+pull",
                "active", "id");
        getSyncTableListRuntimeExcetionDao().createOrUpdate(tablet_txn_mgmtTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(indtxn_mgmtTable);

        // here are the subcenterprofile tables
        sync_table_list subcenterprofileTable = new sync_table_list("subcenter_profile", "incremental", "push+pull",
                "active", "id");
        getSyncTableListRuntimeExcetionDao().createOrUpdate(subcenterprofileTable);

        // here are the individual core tables
        sync_table_list familyTable = new sync_table_list("family", "incremental", "push+pull",
                "active", "id");
        sync_table_list individualTable = new sync_table_list("individual", "incremental", "push+pull",
                "active", "id");
        sync_table_list idmgmtTable = new sync_table_list("id_mgmt", "incremental", "push+pull",
                "active", "id");
        getSyncTableListRuntimeExcetionDao().createOrUpdate(familyTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(individualTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(idmgmtTable);

        // here are all the screening tables
        sync_table_list screeningTable = new sync_table_list("screening", "incremental", "push+pull",
                "active", "id");
        sync_table_list screeningHistoryTable = new sync_table_list("screening_history", "incremental", "push+pull",
                "active", "id");
        sync_table_list healthRecordTable = new sync_table_list("health_record", "incremental", "push+pull",
                "active", "id");
        // portal_health_record, its history table and tele_consult_proofs are registered as "push"
        // only, while the other clinical tables here use "push+pull".
        sync_table_list portalHealthRecordTable = new sync_table_list("portal_health_record", "incremental", "push",
                "active", "id");
        sync_table_list portalHealthRecordHistoryTable = new sync_table_list("portal_health_record_history", "incremental", "push",
                "active", "id");
        sync_table_list teleConsultProofsTable = new sync_table_list("tele_consult_proofs", "incremental", "push",
                "active", "id");
        getSyncTableListRuntimeExcetionDao().createOrUpdate(screeningTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(screeningHistoryTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(healthRecordTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(portalHealthRecordTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(portalHealthRecordHistoryTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(teleConsultProofsTable);


        // photograph and follow_up follow the same incremental "push+pull" pattern as the clinical
        // rows above.
        sync_table_list photographTable = new sync_table_list("photograph", "incremental", "push+pull",
                "active", "id");
        sync_table_list followupTable = new sync_table_list("follow_up", "incremental", "push+pull",
                "active", "id");
        getSyncTableListRuntimeExcetionDao().createOrUpdate(photographTable);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(followupTable);



        // The only row marked "inactive"; it pairs "full" with "push+pull".
        sync_table_list sync_only_table = new sync_table_list("sync_last", "full", "push+pull"
                , "inactive" , "id");

        // The delete runs before the write, so any stored row that delete matches is removed first
        // and this row is then written again.
        getSyncTableListRuntimeExcetionDao().delete(sync_only_table);
        getSyncTableListRuntimeExcetionDao().createOrUpdate(sync_only_table);

        //Preparing the triggers
        TriggerOperations triggerOperations = TriggerOperations.INSTANCE;
        // Trigger preparation comes last, after every sync_table_list row in this call has been
        // written. It uses the db passed in rather than getdbInstance, which inside onUpgrade is
        // the connection being upgraded.
        triggerOperations.prepareTriggers(db);
    }

    /**
     * Removes every row from lc_user, health_record and id_mgmt, because a null where clause
     * deletes all rows. It uses the cached connection from getdbInstance and opens one first if
     * needed; no other table is touched.
     */
    public void clear() {
        SQLiteDatabase lcUserDatabase = getdbInstance();
        if (lcUserDatabase != null) {
            lcUserDatabase.delete("lc_user", null, null);
            lcUserDatabase.delete("health_record", null, null);
            lcUserDatabase.delete("id_mgmt", null, null);
        }
    }


    /**
     * Closes the underlying helper first, then resets the cached connection and all DAO fields, so
     * no getter hands back a DAO cached before the close.
     */
    @Override
    public void close() {
        super.close();
        database = null;
        stateRuntimeDao = null;
        districtRuntimeDao = null;
        talukRuntimeDao = null;
        blockRuntimeDao = null;
        phcRuntimeDao = null;
        subCenterRegisterRuntimeDao = null;
        subCenterProfileRegisterRuntimeDao = null;
        villageRegisterRuntimeDao = null;
        loginRuntimeDao = null;
        programRuntimeDao = null;
        workflowActionRuntimeDao = null;
        healthRecordTypeRuntimeDao = null;
        hospitalRuntimeDao = null;
        rulesRuntimeDao = null;
        dbCodesRuntimeDao = null;
        villageMappingRuntimeDao = null;
        constantTableRuntimeDao = null;
        txnDetailRuntimeDao = null;
        indTxnTableRuntimeDao = null;
        anmProfileRuntimeDao = null;
        familyRuntimeDao = null;
        individualRuntimeDao = null;
        idRuntimeDao = null;
        screeningRuntimeDao = null;
        screeningHistoryRuntimeDao = null;
        healthRecordRuntimeDao = null;
        photographRuntimeDao = null;
        followupRuntimeDao = null;
        portalHealthRecordRuntimeDao = null;
        portalHealthRecordHistoryRuntimeDao = null;
        teleConsultProofDao = null;
        syncStatusRuntimeDao = null;
        syncTableListRuntimeDao = null;
        IDDumpTableRuntimeDao = null;
        HelpTicketsTableRuntimeDao = null;
        soundexRuntimeDao = null;
        autoFillRuntimeDao = null;
        fcmMessagesRuntimeDao = null;
        workFlowActionIdPriorityRuntimeDao = null;
        contentPageRuntimeDao = null;
        individualLiteRuntimeDao = null;
        updatedIndividualSyncIntegerRuntimeExceptionDao = null;
    }

    /**
     * Returns the subcenter_profile DAO cached in anmProfileRuntimeDao;
     * getSubCenterProfileRuntimeExceptionDao returns a DAO for the same entity from its own field.
     */
    public RuntimeExceptionDao<subcenter_profile, Integer> getANMProfileRuntimeExcetionDao () {
        if (anmProfileRuntimeDao == null) {
            anmProfileRuntimeDao = getRuntimeExceptionDao(subcenter_profile.class);
        }
        return anmProfileRuntimeDao;
    }

    /**
     * autofill_data is dropped and recreated in upgrade steps 5, 8 and 9, so its rows do not
     * survive those upgrades.
     */
    public RuntimeExceptionDao<autofill_data, Integer> getAutoFillRuntimeDao () {
        if (autoFillRuntimeDao == null) {
            autoFillRuntimeDao = getRuntimeExceptionDao(autofill_data.class);
        }
        return autoFillRuntimeDao;
    }


    /**
     * Same pattern as every getter here: the first call fetches the DAO from ORMLite and stores
     * it, and later calls return the stored one until close resets it.
     */
    public RuntimeExceptionDao<block, Integer> getBlockRuntimeExceptionDao () {
        if (blockRuntimeDao == null) {
            blockRuntimeDao = getRuntimeExceptionDao(block.class);
        }
        return blockRuntimeDao;
    }

    /**
     * hospital gets a table in onCreate and a DAO here, but updateSyncTables registers no row for
     * it.
     */
    public RuntimeExceptionDao<hospital, Integer> getCPHM_Hospital_RegisterRuntimeDao () {
        if (hospitalRuntimeDao == null) {
            hospitalRuntimeDao = getRuntimeExceptionDao(hospital.class);
        }
        return hospitalRuntimeDao;
    }

    /**
     * Returns the DAO for the photograph entity, whose table is registered for incremental
     * "push+pull" sync.
     */
    public RuntimeExceptionDao<photograph, Integer> getCPHM_OralCancer_PhotographRegisterRuntimeDao () {
        if (photographRuntimeDao == null) {
            photographRuntimeDao = getRuntimeExceptionDao(photograph.class);
        }
        return photographRuntimeDao;
    }

    /**
     * Returns the DAO for the program entity. Upgrade step 10 rebuilds that table and copies only
     * a fixed list of columns.
     */
    public RuntimeExceptionDao<program, Integer> getCancerProgramRuntimeExceptionDao () {
        if (programRuntimeDao == null) {
            programRuntimeDao = getRuntimeExceptionDao(program.class);
        }
        return programRuntimeDao;
    }

    /**
     * constant is a full "pull" master table in the sync registry.
     */
    public RuntimeExceptionDao<constant, Integer> getConstantTableRuntimeExcetionDao () {
        if (constantTableRuntimeDao == null) {
            constantTableRuntimeDao = getRuntimeExceptionDao(constant.class);
        }
        return constantTableRuntimeDao;
    }

    public RuntimeExceptionDao<content_page, Integer> getContentPageRuntimeDao () {
        if (contentPageRuntimeDao == null) {
            contentPageRuntimeDao = getRuntimeExceptionDao(content_page.class);
        }
        return contentPageRuntimeDao;
    }

    /**
     * db_codes is likewise registered as a full "pull" master table.
     */
    public RuntimeExceptionDao<db_codes, Integer> getDbCodesRuntimeDao () {
        if (dbCodesRuntimeDao == null) {
            dbCodesRuntimeDao = getRuntimeExceptionDao(db_codes.class);
        }
        return dbCodesRuntimeDao;
    }

    public RuntimeExceptionDao<district, Integer> getDistrictRuntimeExceptionDao () {
        if (districtRuntimeDao == null) {
            districtRuntimeDao = getRuntimeExceptionDao(district.class);
        }
        return districtRuntimeDao;
    }

    public RuntimeExceptionDao<fcm_messages, Integer> getFCMMessagesRuntimeDao() {
        if (fcmMessagesRuntimeDao == null) {
            fcmMessagesRuntimeDao = getRuntimeExceptionDao(fcm_messages.class);
        }
        return fcmMessagesRuntimeDao;
    }


    public RuntimeExceptionDao<family, Integer> getFamilyRuntimeExcetionDao () {
        if (familyRuntimeDao == null) {
            familyRuntimeDao = getRuntimeExceptionDao(family.class);
        }
        return familyRuntimeDao;
    }

    /**
     * follow_up is one of the incremental "push+pull" tables.
     */
    public RuntimeExceptionDao<follow_up, Integer> getFollowupRuntimeDao () {
        if (followupRuntimeDao == null) {
            followupRuntimeDao = getRuntimeExceptionDao(follow_up.class);
        }
        return followupRuntimeDao;
    }

    /**
     * Returns the health_record DAO. Upgrade step 12 adds assessment_date through it, and clear
     * deletes every health_record row through raw SQL.
     */
    public RuntimeExceptionDao<health_record, Integer> getHEALTH_RECORD_REGISTER_RegisterRuntimeDao () {
        if (healthRecordRuntimeDao == null) {
            healthRecordRuntimeDao = getRuntimeExceptionDao(health_record.class);
        }
        return healthRecordRuntimeDao;
    }

    /**
     * health_record_type, like hospital, has a table and a DAO but no sync_table_list row.
     */
    public RuntimeExceptionDao<health_record_type, Integer> getHealthRecordTypeRuntimeDao () {
        if (healthRecordTypeRuntimeDao == null) {
            healthRecordTypeRuntimeDao = getRuntimeExceptionDao(health_record_type.class);
        }
        return healthRecordTypeRuntimeDao;
    }

    /**
     * help_tickets is created in onCreate but gets no row in the sync registry.
     */
    public RuntimeExceptionDao<help_tickets, Integer> getHelpTicketsTableRuntimeExceptionDao () {
        if (HelpTicketsTableRuntimeDao == null) {
            HelpTicketsTableRuntimeDao = getRuntimeExceptionDao(help_tickets.class);
        }
        return HelpTicketsTableRuntimeDao;
    }


    public RuntimeExceptionDao<id_data_dump, Integer> getIDDumpTableRuntimeExcetionDao () {
        if (IDDumpTableRuntimeDao == null) {
            IDDumpTableRuntimeDao = getRuntimeExceptionDao(id_data_dump.class);
        }
        return IDDumpTableRuntimeDao;
    }


    /**
     * id_mgmt is one of the three tables that clear empties.
     */
    public RuntimeExceptionDao<id_mgmt, Integer> getIDRuntimeExcetionDao () {
        if (idRuntimeDao == null) {
            idRuntimeDao = getRuntimeExceptionDao(id_mgmt.class);
        }
        return idRuntimeDao;
    }

    public RuntimeExceptionDao<individual_txn_mgmt, Integer> getIndTxnTableRuntimeExcetionDao () {
        if (indTxnTableRuntimeDao == null) {
            indTxnTableRuntimeDao = getRuntimeExceptionDao(individual_txn_mgmt.class);
        }
        return indTxnTableRuntimeDao;
    }

    /**
     * individual_lite has its own DAO here, but onCreate creates no table for it and
     * updateSyncTables registers no row for it.
     */
    public RuntimeExceptionDao<individual_lite, Integer> getIndividualLiteRuntimeExcetionDao () {
        if (individualLiteRuntimeDao == null) {
            individualLiteRuntimeDao = getRuntimeExceptionDao(individual_lite.class);
        }
        return individualLiteRuntimeDao;
    }

    /**
     * Returns the individual DAO. Upgrade step 10 converts its head and temp_user values, and step
     * 11 adds enrollment_date through this DAO.
     */
    public RuntimeExceptionDao<individual, Integer> getIndividualRuntimeExcetionDao () {
        if (individualRuntimeDao == null) {
            individualRuntimeDao = getRuntimeExceptionDao(individual.class);
        }
        return individualRuntimeDao;
    }

    /**
     * lc_user is one of the three tables that clear empties.
     */
    public RuntimeExceptionDao<lc_user, Integer> getLoginRuntimeExcetionDao () {
        if (loginRuntimeDao == null) {
            loginRuntimeDao = getRuntimeExceptionDao(lc_user.class);
        }
        return loginRuntimeDao;
    }
    /**
     * phc is rebuilt by upgrade step 10, which copies a fixed column list into the new table.
     */
    public RuntimeExceptionDao<phc, Integer> getPHCRuntimeExceptionDao () {
        if (phcRuntimeDao == null) {
            phcRuntimeDao = getRuntimeExceptionDao(phc.class);
        }
        return phcRuntimeDao;
    }


    /**
     * The portal tables are "push" only in the sync registry.
     */
    public RuntimeExceptionDao<portal_health_record_history, Integer> getPortalHealthRecordHistoryRuntimeDao () {
        if (portalHealthRecordHistoryRuntimeDao == null) {
            portalHealthRecordHistoryRuntimeDao = getRuntimeExceptionDao(portal_health_record_history.class);
        }
        return portalHealthRecordHistoryRuntimeDao;
    }

    public RuntimeExceptionDao<portal_health_record, Integer> getPortalHealthRecordRuntimeDao () {
        if (portalHealthRecordRuntimeDao == null) {
            portalHealthRecordRuntimeDao = getRuntimeExceptionDao(portal_health_record.class);
        }
        return portalHealthRecordRuntimeDao;
    }

    public RuntimeExceptionDao<rule, Integer> getRulesRuntimeDao () {
        if (rulesRuntimeDao == null) {
            rulesRuntimeDao = getRuntimeExceptionDao(rule.class);
        }
        return rulesRuntimeDao;
    }

    /**
     * Upgrade steps 7 and 11 add screening_history columns through this DAO's executeRaw.
     */
    public RuntimeExceptionDao<screening_history, Integer> getScreeningHistoryRuntimeDao () {
        if (screeningHistoryRuntimeDao == null) {
            screeningHistoryRuntimeDao = getRuntimeExceptionDao(screening_history.class);
        }
        return screeningHistoryRuntimeDao;
    }

    /**
     * Upgrade step 3 uses this DAO for its remap, and step 7 uses it to add form_date.
     */
    public RuntimeExceptionDao<screening, Integer> getScreeningRuntimeDao () {
        if (screeningRuntimeDao == null) {
            screeningRuntimeDao = getRuntimeExceptionDao(screening.class);
        }
        return screeningRuntimeDao;
    }

    /**
     * soundex_individual is dropped and recreated in upgrade step 9.
     */
    public RuntimeExceptionDao<soundex_individual, Integer> getSoundexRuntimeDao () {
        if (soundexRuntimeDao == null) {
            soundexRuntimeDao = getRuntimeExceptionDao(soundex_individual.class);
        }
        return soundexRuntimeDao;
    }

    public RuntimeExceptionDao<state, Integer> getStateRuntimeExceptionDao () {
        if (stateRuntimeDao == null) {
            stateRuntimeDao = getRuntimeExceptionDao(state.class);
        }
        return stateRuntimeDao;
    }

    public RuntimeExceptionDao<subcenter_profile, Integer> getSubCenterProfileRuntimeExceptionDao () {
        if (subCenterProfileRegisterRuntimeDao == null) {
            subCenterProfileRegisterRuntimeDao = getRuntimeExceptionDao(subcenter_profile.class);
        }
        return subCenterProfileRegisterRuntimeDao;
    }

    public RuntimeExceptionDao<subcenter, Integer> getSubCenterRuntimeExcetionDao () {
        if (subCenterRegisterRuntimeDao == null) {
            subCenterRegisterRuntimeDao = getRuntimeExceptionDao(subcenter.class);
        }
        return subCenterRegisterRuntimeDao;
    }

    public RuntimeExceptionDao<sync_status, Integer> getSyncStatusRuntimeExceptionDao () {
        if (syncStatusRuntimeDao == null) {
            syncStatusRuntimeDao = getRuntimeExceptionDao(sync_status.class);
        }
        return syncStatusRuntimeDao;
    }

    /**
     * Every row updateSyncTables writes goes through this cached DAO. Upgrade step 13 drops and
     * recreates the table it writes to.
     */
    public RuntimeExceptionDao<sync_table_list, Integer> getSyncTableListRuntimeExcetionDao () {
        if (syncTableListRuntimeDao == null) {
            syncTableListRuntimeDao = getRuntimeExceptionDao(sync_table_list.class);
        }
        return syncTableListRuntimeDao;
    }

    public RuntimeExceptionDao<taluka, Integer> getTalukRuntimeExceptionDao () {
        if (talukRuntimeDao == null) {
            talukRuntimeDao = getRuntimeExceptionDao(taluka.class);
        }
        return talukRuntimeDao;
    }

    public RuntimeExceptionDao<tele_consult_proofs, Integer> getTeleConsultProofRuntimeDao () {
        if (teleConsultProofDao == null) {
            teleConsultProofDao = getRuntimeExceptionDao(tele_consult_proofs.class);
        }
        return teleConsultProofDao;
    }

    public RuntimeExceptionDao<tablet_txn_mgmt, Integer> getTxnRuntimeExceptionDao () {
        if (txnDetailRuntimeDao == null) {
            txnDetailRuntimeDao = getRuntimeExceptionDao(tablet_txn_mgmt.class);
        }
        return txnDetailRuntimeDao;
    }

    /**
     * updated_individual_sync is created in onCreate and, for files at version 6 or below, in
     * upgrade step 6.
     */
    public RuntimeExceptionDao<updated_individual_sync, Integer> getUpdatedIndividualSyncIntegerRuntimeExceptionDao() {
        if (updatedIndividualSyncIntegerRuntimeExceptionDao == null) {
            updatedIndividualSyncIntegerRuntimeExceptionDao = getRuntimeExceptionDao(updated_individual_sync.class);
        }
        return updatedIndividualSyncIntegerRuntimeExceptionDao;
    }

    public RuntimeExceptionDao<lc_user_village_mapping, Integer> getVillageMappingRuntimeDao () {
        if (villageMappingRuntimeDao == null) {
            villageMappingRuntimeDao = getRuntimeExceptionDao(lc_user_village_mapping.class);
        }
        return villageMappingRuntimeDao;
    }

    public RuntimeExceptionDao<village, Integer> getVillageRuntimeExcetionDao () {
        if (villageRegisterRuntimeDao == null) {
            villageRegisterRuntimeDao = getRuntimeExceptionDao(village.class);
        }
        return villageRegisterRuntimeDao;
    }
    /**
     * Its table is created in onCreate and, for files older than version 11, in upgrade step 11.
     */
    public RuntimeExceptionDao<workFlowActionIDPriority, Integer> getWorkFlowActionIDPriorityRuntimeExceptionDao () {
        if (workFlowActionIdPriorityRuntimeDao == null) {
            workFlowActionIdPriorityRuntimeDao = getRuntimeExceptionDao(workFlowActionIDPriority.class);
        }
        return workFlowActionIdPriorityRuntimeDao;
    }

    public RuntimeExceptionDao<workflow_action, Integer> getWorkflowActionRuntimeDao () {
        if (workflowActionRuntimeDao == null) {
            workflowActionRuntimeDao = getRuntimeExceptionDao(workflow_action.class);
        }
        return workflowActionRuntimeDao;
    }


    /**
     * Returns the cached connection, opening a writable one with the current SessionUtils password
     * on first use or after close. Inside onUpgrade the field already holds the upgrading
     * connection, so no second open happens there.
     */
    public SQLiteDatabase getdbInstance() {
        if (database == null)
            database = getWritableDatabase(SessionUtils.getDbPassword());
        return database;
    }

    /**
     * Creates every table in an empty file, sets the trigger-control row to "false", then fills
     * the sync registry. createTableIfNotExists leaves any table that already exists unchanged,
     * and any SQLException is rethrown as a RuntimeException, so creation fails loudly instead of
     * continuing halfway.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, state.class);
            TableUtils.createTableIfNotExists(connectionSource, district.class);
            TableUtils.createTableIfNotExists(connectionSource, taluka.class);
            TableUtils.createTableIfNotExists(connectionSource, block.class);
            TableUtils.createTableIfNotExists(connectionSource, phc.class);
            TableUtils.createTableIfNotExists(connectionSource, subcenter.class);
            TableUtils.createTableIfNotExists(connectionSource, village.class);
            TableUtils.createTableIfNotExists(connectionSource, lc_user.class);
            TableUtils.createTableIfNotExists(connectionSource, program.class);
            TableUtils.createTableIfNotExists(connectionSource, workflow_action.class);
            TableUtils.createTableIfNotExists(connectionSource, health_record_type.class);
            TableUtils.createTableIfNotExists(connectionSource, hospital.class);
            TableUtils.createTableIfNotExists(connectionSource, constant.class);
            TableUtils.createTableIfNotExists(connectionSource, rule.class);
            TableUtils.createTableIfNotExists(connectionSource, db_codes.class);
            TableUtils.createTableIfNotExists(connectionSource, content_page.class);
            TableUtils.createTableIfNotExists(connectionSource, medicine_general.class);
            TableUtils.createTableIfNotExists(connectionSource, lc_user_village_mapping.class);
            TableUtils.createTableIfNotExists(connectionSource, incentive_configure_details.class);
            TableUtils.createTableIfNotExists(connectionSource, incentive_indicators.class);
            TableUtils.createTableIfNotExists(connectionSource, workFlowActionIDPriority.class);

            // All the transaction tables are here
            TableUtils.createTableIfNotExists(connectionSource, id_data_dump.class);
            TableUtils.createTableIfNotExists(connectionSource, tablet_txn_mgmt.class);
            TableUtils.createTableIfNotExists(connectionSource, individual_txn_mgmt.class);

            // Here are the profile tables
            TableUtils.createTableIfNotExists(connectionSource, subcenter_profile.class);
            // Here are the main individual profile tables
            TableUtils.createTableIfNotExists(connectionSource, family.class);
            TableUtils.createTableIfNotExists(connectionSource, individual.class);
            TableUtils.createTableIfNotExists(connectionSource, id_mgmt.class);

            //    here are the clinical tables
            TableUtils.createTableIfNotExists(connectionSource, screening.class);
            TableUtils.createTableIfNotExists(connectionSource, screening_history.class);
            TableUtils.createTableIfNotExists(connectionSource, health_record.class);
            TableUtils.createTableIfNotExists(connectionSource, photograph.class);
            TableUtils.createTableIfNotExists(connectionSource, follow_up.class);
            TableUtils.createTableIfNotExists(connectionSource, portal_health_record.class);
            TableUtils.createTableIfNotExists(connectionSource, portal_health_record_history.class);
            TableUtils.createTableIfNotExists(connectionSource, tele_consult_proofs.class);


            TableUtils.createTableIfNotExists(connectionSource, sync_status.class);
            // sync_last has a table but no DAO getter here; its only use in this helper is the
            // "inactive" row updateSyncTables writes under its name.
            TableUtils.createTableIfNotExists(connectionSource, sync_last.class);
            TableUtils.createTableIfNotExists(connectionSource, sync_table_list.class);
            TableUtils.createTableIfNotExists(connectionSource, help_tickets.class);


            TableUtils.createTableIfNotExists(connectionSource, soundex_individual.class);
            TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
            TableUtils.createTableIfNotExists(connectionSource, fcm_messages.class);
            TableUtils.createTableIfNotExists(connectionSource, updated_individual_sync.class);
            // change_marker and trigger_control have no DAO getters here; upgrade step 13 creates
            // them for files that predate them.
            TableUtils.createTableIfNotExists(connectionSource, change_marker.class);
            TableUtils.createTableIfNotExists(connectionSource, trigger_control.class);


            //All the entries for the sync tables will be updated here
            TriggerOperations triggerOperations = TriggerOperations.INSTANCE;
            // Both calls come after every createTableIfNotExists above, so they run against the
            // complete schema on the connection the framework passed in.
            triggerOperations.insertTriggerControl(database,"false");
            updateSyncTables(database);

        } catch (SQLException e) {
            // Wrapping in a RuntimeException lets the failure escape onCreate, whose signature
            // allows no checked exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * Each `oldVersion < N` block is one schema step. The checks are independent and ordered, so
     * an old file runs every step above its version in sequence. For example, an upgrade from 9 to
     * 13 runs the blocks for 10, 11, 12 and 13, then updateSyncTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Caching the upgrading connection lets getdbInstance return it during the upgrade instead
        // of opening the database a second time.
        this.database = db;
        /**
         * Note: Do not add db.close() in this method
         */

        if (oldVersion < 2){
            // Step 2 adds autofill_data; steps 5, 8 and 9 later drop and recreate it again.
            try {
                TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        if (oldVersion < 3) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, fcm_messages.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // This block runs only when the target version is exactly 3. Any upgrade that goes
            // past 3 in one step skips it, including the screening remapping below.
            if (newVersion == 3) {
                // Both getters return the already cached DAOs if set, otherwise fetch them; the
                // local fields end up holding the same objects.
                screeningRuntimeDao = getScreeningRuntimeDao();
                workflowActionRuntimeDao = getWorkflowActionRuntimeDao();
                try {
                    // fcm_messages was created just above, so this second createTableIfNotExists
                    // leaves the existing table as it is.
                    TableUtils.createTableIfNotExists(connectionSource, fcm_messages.class);
                    // Below written code is required to update the screening records having workflow-action=3301,
                    // if referred to District Hospital
                    List<workflow_action> workflowActionList = workflowActionRuntimeDao.queryBuilder().where()
                            .eq("id", 3401).query();
                    // The remap runs only when a workflow_action row with id 3401 exists;
                    // otherwise the matching screenings keep workflow_action_id 3301.
                    if (workflowActionList !=null && workflowActionList.size() > 0) {
                        // Selects ids of screenings at workflow_action_id 3301 that join a
                        // health_record whose data text matches the LIKE pattern. A screening with
                        // two matching health records appears twice and is simply updated twice.
                        String str_query = "select screening.id from screening INNER JOIN health_record ON screening.id = health_record.screening_id where health_record.data like '% \"refTo\":\"District Hospital\" %' AND screening.workflow_action_id = 3301";

                        Cursor cursor = db.rawQuery(str_query, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                // The id is read as a string and compared against the id column in
                                // the update's where clause.
                                String searchedScreeningId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                                UpdateBuilder<screening, Integer> updateBuilder = screeningRuntimeDao.updateBuilder();
                                // Each selected screening is pointed at the workflow_action
                                // fetched above, with one UPDATE per cursor row.
                                updateBuilder.updateColumnValue("workflow_action_id", workflowActionList.get(0)).
                                        where().eq("id", searchedScreeningId);
                                updateBuilder.update();
                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                    }
                }
                catch (SQLException e) {
                    throw new RuntimeException(e);
                }

            }
        }
        // Stores the current epoch milliseconds as a decimal string under "lastPasswordLoginTime".
        // For example, a clock value of 5000 ms would be stored as "5000".
        if (oldVersion < 4) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
            editor.apply();
        }
        // dropTable with ignoreErrors true does not fail if the table is absent; recreating it
        // leaves autofill_data empty.
        if (oldVersion <  5){
            try {
                TableUtils.dropTable(connectionSource, autofill_data.class, true);
                TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        // `<= 6` covers the same versions as `< 7`. Unlike the earlier steps, a SQLException here
        // is only printed and the upgrade goes on.
        if(oldVersion <= 6) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, updated_individual_sync.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // A SQLException from the createTable calls is only printed. The ALTER statements go
        // through RuntimeExceptionDao, which reports failures as RuntimeException, so the catch
        // below does not handle them and such an error ends the upgrade.
        if (oldVersion < 7) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, portal_health_record.class);
                TableUtils.createTableIfNotExists(connectionSource, portal_health_record_history.class);
                TableUtils.createTableIfNotExists(connectionSource, tele_consult_proofs.class);

                getScreeningRuntimeDao().executeRaw("ALTER TABLE `screening` ADD COLUMN form_date STRING;");
                getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN form_date STRING;");



            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Step 8 resets the search-cache flag, then empties autofill_data by dropping and
        // recreating it.
        if (oldVersion < 8) {
            clearSearchCacheSharedPrefs();
            try {
                TableUtils.dropTable(connectionSource, autofill_data.class, true);
                TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        // Step 9 repeats that reset and also empties soundex_individual. An upgrade from version 4
        // therefore drops autofill_data three times (steps 5, 8 and 9) and ends with an empty
        // table.
        if (oldVersion < 9) {
            clearSearchCacheSharedPrefs();
            try {
                TableUtils.dropTable(connectionSource, autofill_data.class, true);
                TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
                TableUtils.dropTable(connectionSource, soundex_individual.class, true);
                TableUtils.createTableIfNotExists(connectionSource, soundex_individual.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        // SQLite's ALTER TABLE cannot change an existing column's definition. Each table is
        // therefore renamed to a backup, recreated from the current entity mapping, filled from
        // the backup and the backup dropped.
        if (oldVersion < 10) {
            try {
                // Foreign key enforcement is switched off before the renames and drops and
                // switched back on once both tables are rebuilt.
                db.execSQL("PRAGMA foreign_keys = 0;");
                db.execSQL("ALTER TABLE phc RENAME TO phc_backup;");
                TableUtils.createTable(connectionSource,phc.class);
                // Only the listed columns are copied. Any other column in phc_backup is lost when
                // the backup is dropped, and columns new to phc take their defaults.
                db.execSQL("INSERT INTO 'phc' ('alias_id','block_id','created_time','created_user','id','lat_long','name','taluka_id') SELECT alias_id,block_id,created_time,created_user,id,lat_long,name,taluka_id FROM phc_backup;");
                db.execSQL("DROP TABLE phc_backup");

                // program goes through the same rename, create, copy and drop sequence with its
                // own column list.
                db.execSQL("ALTER TABLE program RENAME TO program_backup;");
                TableUtils.createTable(connectionSource,program.class);
                db.execSQL("INSERT INTO 'program' ('created_time','created_user','id','indv_txn_num','interval','interval_type','lat_long','program_name','screening_type_id','sequence','txn_sub_center','txn_time','txn_user_id') SELECT created_time,created_user,id,indv_txn_num,interval,interval_type,lat_long,program_name,screening_type_id,sequence,txn_sub_center,txn_time,txn_user_id FROM program_backup;");
                db.execSQL("DROP TABLE program_backup");
                db.execSQL("PRAGMA foreign_keys = 1;");

                // Turns text booleans into integers: 'true' becomes 1, 'false' becomes 0 and any
                // other value becomes NULL, on rows where either column is non-null. For example,
                // head='true' with temp_user='x' becomes head=1 and temp_user=NULL, and a NULL
                // column stays NULL.
                db.execSQL("update individual set head = (case when head = 'true' then 1 when head = 'false' then 0 else NULL end), temp_user = (case when temp_user = 'true' then 1 when temp_user = 'false' then 0 else NULL end) where head IS NOT NULL or temp_user IS NOT NULL");

            } catch (SQLException e) {
                // A SQLException in this step is handed to a ResponseError instead of being
                // rethrown, so the upgrade continues with the next step.
                new ResponseError("SQL Exception ", e);
            }
        }

        // The ALTERs here sit outside any try, so a failing one ends the upgrade with
        // RuntimeExceptionDao's runtime exception. The defaults give existing screening_history
        // rows controlled=1 and lost_follow=0, while the other new columns start as NULL.
        if (oldVersion < 11){
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN attribute_history STRING;");
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN attribute_id INTEGER;");
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN controlled INTEGER DEFAULT 1;");
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN lost_follow INTEGER DEFAULT 0;");
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN program_id STRING;");
            getScreeningHistoryRuntimeDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN screened_date STRING;");

            // Adds enrollment_date to individual; existing rows get NULL.
            getIndividualRuntimeExcetionDao().executeRaw("ALTER TABLE `individual` ADD COLUMN enrollment_date STRING;");
            try {
                // Only this table creation is guarded; its SQLException goes to a ResponseError
                // and the upgrade continues.
                TableUtils.createTableIfNotExists(connectionSource, workFlowActionIDPriority.class);
            } catch (SQLException e) {
                new ResponseError("SQL Exception ", e);
            }

        }
        if (oldVersion < 12) {
            // Adds assessment_date to health_record with no default, so existing rows hold NULL.
            getHEALTH_RECORD_REGISTER_RegisterRuntimeDao().executeRaw("ALTER TABLE `health_record` ADD COLUMN assessment_date VARCHAR;");
        }
        if (oldVersion < 13) {
            try {
                // Dropping sync_table_list deletes all its rows; the updateSyncTables call after
                // the steps writes the full list again into the recreated table.
                TableUtils.dropTable(connectionSource,sync_table_list.class,true);
                TableUtils.createTableIfNotExists(connectionSource,sync_table_list.class);
                TableUtils.createTableIfNotExists(connectionSource, change_marker.class);
                TableUtils.createTableIfNotExists(connectionSource, trigger_control.class);
                //Insert the trigger control row if it is not there yet
                TriggerOperations triggerOperations = TriggerOperations.INSTANCE;
                // The "false" row is inserted only when getIsEnabledCountFromTriggerControl
                // returns false, so an existing trigger-control row is not written a second time.
                if(!triggerOperations.getIsEnabledCountFromTriggerControl(db)){
                    triggerOperations.insertTriggerControl(db,"false");
                }
            } catch (SQLException e) {
                new ResponseError("SQL Exception ", e);
            }
        }

        // Runs on every upgrade whatever the old version, rewriting the sync registry and
        // preparing triggers on the upgrading connection.
        updateSyncTables(db);

    }

    /**
     * Unlike getdbInstance, this always opens a writable connection with the current SessionUtils
     * password and replaces any cached one.
     */
    public void setDBInstance() {
        database = getWritableDatabase(SessionUtils.getDbPassword());
    }

}
