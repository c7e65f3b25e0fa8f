/*
 * Lets a ViewModelProvider build SoundexViewModel, which needs a SoundexRepository argument.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.SoundexRepository

class SoundexViewModelFactory(private val soundexRepository: SoundexRepository) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Matches SoundexViewModel or any of its supertypes.
        if (modelClass.isAssignableFrom(SoundexViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SoundexViewModel(soundexRepository) as T
        }
        // Unmatched classes throw instead of returning a value.
        throw IllegalArgumentException("Unable to construct viewmodel")
    }
}
