package viewmodel

import app.network.MedicineRepository
import viewmodels.ProfileViewModel

class ProfileViewModelHolder(userRepository: MedicineRepository) {
    /**
     * Built once with the holder; every later read returns this same instance.
     */
    val profileViewModel : ProfileViewModel =
        ProfileViewModel(
            userRepository
        )
}
