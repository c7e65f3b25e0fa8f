/*
 * Holds the short string keys for menstrual history fields, each exposed to Java as a static
 * getter through @JvmStatic.
 */
package app.dialog

/** Keys for the menstrual history fields. */
object MenstrualKeys {
    /**
     * The private setters keep each key fixed for outside code while still exposing it as a var.
     */
    @JvmStatic var menarche = "menrch"
        private set
    @JvmStatic var menopause = "menopause"
        private set
    @JvmStatic var menstruationDuration = "menrchDrtn"
        private set
    @JvmStatic var pregnant = "prgnt"
        private set
    @JvmStatic var lactating = "lctatng"
        private set
    @JvmStatic var regularPeriods = "rglrPrds"
        private set
    @JvmStatic var lmpDate = "lmpDate"
        private set
    @JvmStatic var bleedingNormal = "bldngNrml"
        private set
    @JvmStatic var bleedingHeavy = "bldngHvy"
        private set
    @JvmStatic var bleedingClots = "bldngClts"
        private set
    @JvmStatic var bleedingPain = "bldngPain"
        private set
    @JvmStatic var menstrualRemarks = "menstrRmrks"
        private set
}
