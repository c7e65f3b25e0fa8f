/*
 * Passes the fragment's selected file, type, patient and DAO to AddTreatmentOperation and returns
 * its result. It throws if no file name is selected.
 */
package addtreatment

import org.daldanex.ncd.choaddtreatment.model.AddTreatmentOperation

fun AddTreatmentFragment.saveTeleConsultFiles(documentUuid: String): String {
    return AddTreatmentOperation.saveTeleConsultFiles(
        selectedFileName!!,
        documentUuid,
        selectedFileType,
        patient,
        teleConsultProofDao
    )
}
