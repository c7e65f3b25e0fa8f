/*
 * Lets a ViewModelProvider build SearchCacheViewModel, which needs a SearchCacheRepository
 * argument.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.SearchCacheRepository

class SearchCacheViewModelFactory(private val searchCacheRepository: SearchCacheRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when the requested class is SearchCacheViewModel or one of its supertypes, so
        // asking for ViewModel also yields one.
        if (modelClass.isAssignableFrom(SearchCacheViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SearchCacheViewModel(
                searchCacheRepository
            ) as T
        }
        // Any other class fails here.
        throw IllegalArgumentException("Unable to construct viewmodel")
    }
}
