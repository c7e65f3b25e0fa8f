/*
 * Build-time tool that writes an ORMLite table configuration file for the entity classes listed
 * below. Running main passes the class array to the inherited writeConfigFile, which reads each
 * class's DatabaseTable and DatabaseField annotations and writes ormlite_config.txt; a generated
 * file like this lets the app skip annotation scanning at runtime.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil{

    /**
     * Only classes in this array appear in the generated file, so a new annotated entity must be
     * added here before regenerating.
     */
    private static final Class<?>[] classes = new Class[]{
    		state.class,
    		district.class,
    		taluka.class,
    		block.class,
    		phc.class,
    		subcenter.class,
    		village.class,
    		lc_user.class,
    		program.class,
    		workflow_action.class,
    		medicine_general.class,
    		health_record_type.class,
    		hospital.class,
    		tablet_txn_mgmt.class,
    		constant.class,
    		rule.class,
    		db_codes.class,
    		content_page.class,
    		id_data_dump.class,
    		lc_user_village_mapping.class,
    		tablet_txn_mgmt.class, 
    		individual_txn_mgmt.class,
    		subcenter_profile.class,
    		family.class,
    		individual.class,
    		id_mgmt.class,
    		screening.class,
    		screening_history.class,
    		health_record.class,
    		photograph.class,
    		follow_up.class,
    		sync_status.class,
    		sync_last.class,
    		sync_table_list.class,
    		help_tickets.class,
    		soundex_individual.class,
    		incentive_configure_details.class,
    		incentive_indicators.class
    };

	
	public static void main(String[] args) throws IOException {
		try {
			writeConfigFile("ormlite_config.txt", classes);
		} catch (SQLException e) {
			// SQLException is wrapped in an unchecked exception so that main only has to declare
			// IOException; either failure ends the run with an exception.
			throw new RuntimeException(e);
		}
	}


}
