/*
 * Holds one work-plan record: identity, age, contact details, CBAC score, photo, follow-up id and
 * reason, all nullable with null defaults. equals and hashCode are written by hand so that the
 * photo ByteArray is compared by content; the data-class default would compare it by reference.
 * Two models that carry the same photo bytes in separate arrays therefore count as equal and hash
 * alike.
 */
package workplan.model

data class WorkPlanModel(
    var id: String? = null,
    var ageinNumber: Int? = null,
    var age: String? = null,
    var name: String? = null,
    var mobileNumber: String? = null,
    var gender: String? = null,
    var cbacScore: String? = null,
    var photo: ByteArray? = null,
    var followupId: String? = null,
    var reason: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WorkPlanModel) return false

        if (id != other.id) return false
        if (ageinNumber != other.ageinNumber) return false
        if (age != other.age) return false
        if (name != other.name) return false
        if (mobileNumber != other.mobileNumber) return false
        if (gender != other.gender) return false
        if (cbacScore != other.cbacScore) return false
        // contentEquals treats two null photos as equal, and a null photo as unequal to any array,
        // even an empty one.
        if (!photo.contentEquals(other.photo)) return false
        if (followupId != other.followupId) return false
        if (reason != other.reason) return false

        return true
    }

    /**
     * Must use the same fields as equals, so any field added to one must also be added to the
     * other.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // ageinNumber is added as its own Int value, with null counting as 0.
        result = 31 * result + (ageinNumber ?: 0)
        result = 31 * result + (age?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (mobileNumber?.hashCode() ?: 0)
        result = 31 * result + (gender?.hashCode() ?: 0)
        result = 31 * result + (cbacScore?.hashCode() ?: 0)
        result = 31 * result + (photo?.contentHashCode() ?: 0)
        result = 31 * result + (followupId?.hashCode() ?: 0)
        result = 31 * result + (reason?.hashCode() ?: 0)
        return result
    }
}
