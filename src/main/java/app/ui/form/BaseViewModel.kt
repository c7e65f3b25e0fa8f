/*
 * Base ViewModel that collects Rx subscriptions and drops them when the ViewModel is cleared. It
 * exposes loading and error-message LiveData: subclasses post through the protected mutable
 * getters, while views observe the read-only getters over the same objects. parseErrorMessage
 * turns a failed HTTP response into a display message by reading the JSON body into ErrorBody.
 */
package app.ui.form

import retrofit2.HttpException
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.log.ResponseError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import com.google.gson.Gson

open class BaseViewModel : ViewModel() {
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Subscriptions added here are disposed in onCleared, so they stop when the owning screen's
     * ViewModel goes away.
     */
    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    private fun clearDisposables() {
        disposables.clear()
    }

    /**
     * clear() disposes the current subscriptions but, unlike dispose(), leaves the container
     * usable.
     */
    override fun onCleared() {
        clearDisposables()
    }

    private var loading: MutableLiveData<Boolean> = MutableLiveData()

    private var completed: MutableLiveData<Boolean> = MutableLiveData()

    private var errorMessage: MutableLiveData<String> = MutableLiveData()

    private var toastMessage: MutableLiveData<String> = MutableLiveData()

    protected fun getMutableErrorMessage(): MutableLiveData<String> {
        return errorMessage
    }

    /**
     * Returns the same object as getMutableErrorMessage, typed read-only so observers cannot post
     * to it.
     */
    fun getErrorMessageData(): LiveData<String> {
        return errorMessage
    }

    protected fun getMutableLoading(): MutableLiveData<Boolean> {
        return loading
    }

    fun getLoadingData(): LiveData<Boolean> {
        return loading
    }

    // Reads the "message" of the JSON error body of an HTTP error; any other throwable keeps the default message
    fun parseErrorMessage(throwable: Throwable): String? {
        // Default kept when the throwable is not HttpException or reading its body throws.
        var strMsg: String? = ResponseError(401).message
        if (throwable is HttpException) {
            try {
                val statusCode: Int? = (throwable as HttpException).response()?.code()
                if (statusCode == null || statusCode == 401) {
                }
                val gson: Gson = Gson()
                // With no body, fromJson returns null. A body without "message" leaves the field
                // null. Either way strMsg becomes null instead of keeping the default, while
                // malformed JSON throws and keeps the default.
                val errorBody: ErrorBody? = gson.fromJson(
                    (throwable as HttpException).response()?.errorBody()?.string(),
                    ErrorBody::class.java
                )
                strMsg = errorBody?.getMessage()
            } catch (ex: Exception) {
            }
        }
        return strMsg
    }
}
