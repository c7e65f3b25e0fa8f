/*
 * Contract for receiving a raw total string together with an integer amount.
 */
package app.callback

interface ValueCallback {
    fun applyValue(rawTotal: String, amount: Int)
}
