/*
 * Holds the string keys of CBAC form fields as compile-time constants, grouped by blank lines.
 * Const values are inlined where they are used, so a changed string takes effect only in code
 * recompiled against it.
 */
package app.screening

/** Keys of the CBAC form fields. */
object CbacFieldKeys {

    /**
     * Many strings differ from their constant names in spelling or case, such as antiTb holding
     * "antiTB", so any lookup must match the string, not the name.
     */
    const val healthPrimaryKey = "healthPrimaryKey"
    const val tb = "tb"
    const val leprosy = "leprosy"
    const val copd = "copd"
    const val epilepsy = "epilepsy"
    const val elderly = "elderly"
    const val antiTb = "antiTB"
    /**
     * These keys are shortened spellings. Renaming the constant leaves the key unchanged, while
     * editing the string gives a different key.
     */
    const val smoking = "smkng"
    const val drinking = "drnkng"
    const val historyTb = "hstryTB"
    const val familyTb = "familyTB"
    const val score = "score"
    const val cbacVersion = "cbacVersion"


    const val waistCircumference = "wstCirmfnc"
    const val bloodDuringPeriod = "blddurngperiod"
    const val bloodAfterIntercourse = "bldafterintercourse"
    const val lmpBreast = "lmpBrst"

    const val bloodAfterMenopause = "bldaftermenopause"
    const val sizeOfBreast = "sizeofbrst"


    const val fever = "fever"
    /**
     * Keys in this group mix underscore and run-together styles, so a new key cannot be inferred
     * from its neighbours and must be copied exactly.
     */
    const val nightSweat = "night_sweat"
    const val weightLoss = "weight_loss"
    const val bloodInSputum = "bldinsputum"
    const val coughingMore2Weeks = "coughingmore2weeks"
    const val shortnessOfBreath = "srtnessofbreath"


    const val clawingHandFeet = "clawingHandFeet"
    const val tinglingPalmSole = "tinglingPalmSole"
    const val ulcerPalmSole = "ulcerPalmSole"
    const val ulcerOrPatch = "ulcerorpatch"


    const val diffHearing = "diffHearing"
    const val diffReading = "diffReading"
    const val diffHolding = "diffHolding"
    const val diffWalking = "diffWalking"
    const val diffOpeningMouth = "diffopengmouth"


    const val eye = "eye"
    const val blurredVision = "blurredVision"
    const val eyeRedness = "eyeRedness"
    const val eyePain = "eyePain"


    const val ear = "ear"
    const val hstryfits = "hstryfits"
    const val inabltyClsEyelid = "inabltyClsEyelid"


    /**
     * The string's spelling differs from the constant name and must stay as written to match the
     * same key.
     */
    const val foulSmellVaginal = "faulsmellveginal"


    const val cbacCurDate = "cbacCurDate"
    /**
     * The value "isNewCBAC" uses capitals that the constant name does not.
     */
    const val isNewCbac = "isNewCBAC"
    const val anmName = "anmName"
    const val anmEdited = "anmEdited"


    const val bloodStrainedNipple = "bldstrainednipple"
    const val toneOfVoice = "toneofvoice"
    const val alzheimerSymptoms = "alzheimerSymp"
    const val mentalHealth = "mentalHealth"


    const val dailyActivityHelp = "dailyActvtyHelp"
    const val physicalDisabilityMovement = "phyDisbltyMvmnt"
    const val mobileOwner = "mobileOwnr"
    const val unsteadyStandWalk = "unstdyStandWalk"


    const val disabilityType = "disabilityType"
    const val disabilityTypeDesc = "disabilityTypeDesc"
    const val minPhysicalActivities = "minPhyscalActvts"
    const val familyHistory = "fmlyHstry"


    /**
     * Only these three keys in this object carry the cb_ prefix.
     */
    const val burningGarbage = "cb_burninggarbage"
    const val cropResidue = "cb_croperesidue"
    const val smokeGasDust = "cb_smoke_gas_dust"
    const val fuel = "fuel"


    const val feelDepressed = "feelDepressed"
    const val littlePleasure = "littlePleasure"
    const val fOther = "fOther"
    const val mentalHealthScore = "mentalHealthScore"


    const val skinPatch = "skinPatch"
    const val skinThickened = "skinThickened"
    const val skinNodule = "skinNodule"
    const val oralPatch = "oralPatch"
    const val oralUlcer = "oralUlcer"
    const val oralGrowth = "oralGrowth"
    const val oralChewPain = "oralChewPain"


    const val tinglingHandFeet = "tinglingHandFeet"
    const val lossSensation = "lossSensation"
}
