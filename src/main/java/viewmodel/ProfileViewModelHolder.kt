package viewmodel

import repository.UserDataRepository

class ProfileViewModelHolder(userRepository: MedicineRepository) {
    /**
     * Built once with the holder; every later read returns this same instance.
     */
    val profileViewModel : ProfileViewModel =
        ProfileViewModel(
            userRepository
        )
}
