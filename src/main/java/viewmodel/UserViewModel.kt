package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import repository.UserRepository

/**
 * Loads a patient's vitals history. loading is true while the request runs; the reply goes to
 * history and empty tells whether it held anything; a failure's message goes to messages.
 */
class UserViewModel(private val repository: UserRepository) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val loading = MutableLiveData<Boolean>()
    private val empty = MutableLiveData<Boolean>()
    private val messages = MutableLiveData<String>()
    private val history = MutableLiveData<JsonElement>()

    fun loading(): LiveData<Boolean> = loading
    fun empty(): LiveData<Boolean> = empty
    fun messages(): LiveData<String> = messages
    fun history(): LiveData<JsonElement> = history

    fun loadHistory(patientId: String) {
        loading.postValue(true)
        disposables.add(
            repository.getVitalsHistory(patientId)
                .subscribeOn(Schedulers.io())
                .subscribe({ reply ->
                    loading.postValue(false)
                    empty.postValue(reply.size() == 0)
                    history.postValue(reply)
                }, { error ->
                    loading.postValue(false)
                    messages.postValue(error.message ?: error.toString())
                })
        )
    }

    override fun onCleared() {
        disposables.clear()
    }
}
