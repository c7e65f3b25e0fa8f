/*
 * Holds a shared year, defaulting to "2000", and a label in one singleton. The JVM accessor
 * renames keep them from clashing with the explicit getters and setters.
 */
package app.result

object Settings2 {
    @get:JvmName("year") @set:JvmName("year")
    var year : String = "2000"
    @get:JvmName("label") @set:JvmName("label")
    var  label:String = ""


    fun setYear(year : String){
        this.year = year
    }
    fun setLabel(label : String) {
        this.label = label
    }


    fun getYear() : String {
        return year
    }

    fun getLabel() : String {
        return label
    }

}
