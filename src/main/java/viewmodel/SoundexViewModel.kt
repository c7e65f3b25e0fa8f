package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.SoundexRepository

/**
 * Keeps the Soundex name index up to date off the main thread.
 */
class SoundexViewModel(private val repository: SoundexRepository) : ViewModel() {

    fun loadIndex() {
        viewModelScope.launch(Dispatchers.IO) { repository.indexAll() }
    }

    fun addEntry(individualId: String, firstName: String, lastName: String?) {
        viewModelScope.launch(Dispatchers.IO) { repository.indexName(individualId, firstName, lastName) }
    }

    /** Re-encodes the individual's entry from its current record. */
    fun removeEntry(individualId: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.indexIndividual(individualId) }
    }
}
