package app.ui.form

import ah.l_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.log.ResponseError
import i8.a_2
import i8.b_2
import n7.e_2

open class BaseViewModel : ViewModel() {
    private val disposables: a_2 = a_2()

    protected fun addDisposable(disposable: b_2) {
        disposables.a(disposable)
    }

    private fun clearDisposables() {
        disposables.d()
    }

    /**
     * Disposes every subscription passed to addDisposable so none outlives the ViewModel.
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
        // Default kept when the throwable is not l_2 or reading its body throws.
        var strMsg: String? = ResponseError(401).message
        if (throwable is l_2) {
            try {
                val statusCode: Int? = (throwable as l_2).b()?.b()
                if (statusCode == null || statusCode == 401) {
                }
                val gson: e_2 = e_2()
                val errorBody: ErrorBody? = gson.h(
                    (throwable as l_2).b()?.d()?.i(),
                    ErrorBody::class.java
                )
                // An empty body or a body without "message" yields null, not the default.
                strMsg = errorBody?.getMessage()
            } catch (ex: Exception) {
            }
        }
        return strMsg
    }
}
