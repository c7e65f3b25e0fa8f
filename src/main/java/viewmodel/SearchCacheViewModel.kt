package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.daldanex.ncd.common.ormlite.lc_user
import repository.SearchCacheRepository

/**
 * Builds and updates the search-suggestion cache off the main thread.
 * searchResult is true while a login-time build runs and false when it has ended; loadResult is
 * true when a load has finished (false when there was no user to load for).
 */
class SearchCacheViewModel(private val repository: SearchCacheRepository) : ViewModel() {

    private val searchResult = MutableLiveData<Boolean>()
    private val loadResult = MutableLiveData<Boolean>()

    fun getSearchResult(): LiveData<Boolean> = searchResult

    fun getLoadResult(): LiveData<Boolean> = loadResult

    fun search(user: lc_user?) {
        if (user == null) {
            searchResult.value = false
            return
        }
        searchResult.value = true
        viewModelScope.launch(Dispatchers.IO) {
            repository.refresh(null, user)
            searchResult.postValue(false)
        }
    }

    fun loadCache(user: lc_user?) {
        if (user == null) {
            loadResult.value = false
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            repository.refresh(null, user)
            loadResult.postValue(true)
        }
    }

    /** Drops the individual's cached entries and writes them again from its current record. */
    fun removeEntry(individualId: String, user: lc_user?) {
        if (user == null) return
        viewModelScope.launch(Dispatchers.IO) {
            repository.refresh(individualId, user)
        }
    }

    fun addEntry(value: String, individualId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.addEntry(individualId, value)
        }
    }

    /** Fills the cache for the user, then runs the block on the main thread. */
    fun runWithUser(user: lc_user?, block: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            if (user != null) {
                repository.refresh(null, user)
            }
            withContext(Dispatchers.Main) { block() }
        }
    }
}
