/*
 * Returns a copy ordered by each map's DATE string; a missing DATE sorts first.
 */
@file:JvmName("ListSorter")

package app.util

fun sortByDate(listItem: ArrayList<HashMap<String, String>>): List<HashMap<String, String>> {
    val mutableList = listOf(listItem).flatten()
    return mutableList.sortedBy { it["DATE"] }
}
