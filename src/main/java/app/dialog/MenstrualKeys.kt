package app.dialog

/** Keys for the menstrual history fields. */
object MenstrualKeys {
    /**
     * Private setters keep these keys read-only outside this object even though they are declared
     * as var.
     */
    var menarche = "menrch"
        private set
    var menopause = "menopause"
        private set
    var menstruationDuration = "menrchDrtn"
        private set
    var pregnant = "prgnt"
        private set
    var lactating = "lctatng"
        private set
    var regularPeriods = "rglrPrds"
        private set
    var lmpDate = "lmpDate"
        private set
    var bleedingNormal = "bldngNrml"
        private set
    var bleedingHeavy = "bldngHvy"
        private set
    var bleedingClots = "bldngClts"
        private set
    var bleedingPain = "bldngPain"
        private set
    var menstrualRemarks = "menstrRmrks"
        private set
}
