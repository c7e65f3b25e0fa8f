package app.callback

/**
 * Callback for a dialog's chosen text: the pressed button's label or the picked option.
 */
fun interface StringCallback {
    fun onResult(value: String)
}
