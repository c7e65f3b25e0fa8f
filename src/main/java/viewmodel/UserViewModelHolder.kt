package viewmodel

import app.network.MedicineRepository

class UserViewModelHolder(userRepository: MedicineRepository) {
    /**
     * Built once with the holder; every later read returns this same instance.
     */
    val viewModel: UserViewModel =
        UserViewModel(
            userRepository
        )
}
