/*
 * Builds a new insertion-ordered map from three table names to their key column.
 */
@file:JvmName("TableKeyColumns")

package app.autofill

fun keyColumns(): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    map["individual"] = "id"
    map["family"] = "id"
    map["id_mgmt"] = "individual_id"
    return map
}
