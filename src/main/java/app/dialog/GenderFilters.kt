/*
 * Turns a numeric gender choice into an SQL fragment that starts with AND, so it must be appended
 * after an existing WHERE condition on a gender_id column.
 */
package app.dialog

object GenderFilters {
    @JvmStatic
    fun genderPositionClause(position: Int): String {
        // Position 0 adds no filter, and 1 to 3 select M, F and O; any other position throws
        // UninitializedPropertyAccessException.
        val genderType: String? = when (position) {
            0 -> {
                ""
            }
            1 -> {
                " AND gender_id='M' "
            }
            2 -> {
                " AND gender_id='F' "
            }
            3 -> {
                " AND gender_id='O' "
            }
            else -> {
                    null
            }
        }

        return genderType ?: throw UninitializedPropertyAccessException("lateinit property genderType has not been initialized")
    }

    @JvmStatic
    fun genderTypeClause(genderType: Int): String {
        // Choice 0 and any unknown value both keep all three genders.
        return when (genderType) {
            0 -> {
                " AND (gender_id = 'M' OR gender_id = 'F' OR gender_id = 'O')"
            }
            1 -> {
                " AND gender_id= 'M' "
            }
            2 -> {
                " AND gender_id= 'F' "
            }
            3 -> {
                " AND gender_id= 'O' "
            }
            else -> {
                " AND (gender_id = 'M' OR gender_id = 'F' OR gender_id = 'O')"
            }
        }
    }
}
