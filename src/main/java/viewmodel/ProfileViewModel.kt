/*
 * One request at a time fills four LiveData streams. The repository call runs on the io scheduler,
 * and both callbacks run there too, which is why every update goes through postValue. The
 * subscription is kept in a CompositeDisposable so it ends with the ViewModel.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import repository.UserDataRepository

/**
 * Loads a patient's current medication. loadEvent is true while the request runs; the reply goes
 * to medicineListEvent, or noMedicineEvent when it holds no medicine; a failure's message goes to
 * errorEvent.
 */
class ProfileViewModel(private val repository: UserDataRepository) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val loadEvent = MutableLiveData<Boolean>()
    private val medicineListEvent = MutableLiveData<MedicineListResponse>()
    private val noMedicineEvent = MutableLiveData<Boolean>()
    private val errorEvent = MutableLiveData<String>()

    fun getLoadEvent(): LiveData<Boolean> = loadEvent
    fun getMedicineListEvent(): LiveData<MedicineListResponse> = medicineListEvent
    fun getNoMedicineEvent(): LiveData<Boolean> = noMedicineEvent
    fun getErrorEvent(): LiveData<String> = errorEvent

    fun loadMedicines(patientId: String) {
        // Posted before subscribing, so observers see loading start even if the reply comes back
        // quickly.
        loadEvent.postValue(true)
        disposables.add(
            repository.getCurrentMedication(patientId)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    loadEvent.postValue(false)
                    // No medicine is reported only when both lists are null or empty. A reply with
                    // either list filled goes to medicineListEvent.
                    if (response.medicines.isNullOrEmpty() && response.medicinesPrescribed.isNullOrEmpty()) {
                        noMedicineEvent.postValue(true)
                    } else {
                        medicineListEvent.postValue(response)
                    }
                }, { error ->
                    loadEvent.postValue(false)
                    // A throwable without a message falls back to its toString, so errorEvent
                    // always gets non-null text.
                    errorEvent.postValue(error.message ?: error.toString())
                })
        )
    }

    override fun onCleared() {
        // clear disposes a request still running, so its callbacks no longer post to LiveData
        // nobody observes.
        disposables.clear()
    }
}
