package app.util

/**
 * Null-safe checks of an incentive count or percentage against its target or threshold; a
 * missing target never counts as met.
 */
object ComparisonUtils {

    /** The value has reached the target (equal or above). */
    @JvmStatic
    fun isAtLeast(value: Int, target: Int?): Boolean = target != null && value >= target

    /** The value does not exceed the limit. */
    @JvmStatic
    fun isAtMost(value: Int, limit: Int?): Boolean = limit != null && value <= limit

    /** The value is set, that is above its unset value. */
    @JvmStatic
    fun isSet(value: Int, unset: Int): Boolean = value > unset
}
