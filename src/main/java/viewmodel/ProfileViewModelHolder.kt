/*
 * Creates one ProfileViewModel from the user data repository when constructed.
 */
package viewmodel

import repository.UserDataRepository

class ProfileViewModelHolder(userRepository: UserDataRepository) {
    val profileViewModel : ProfileViewModel =
        ProfileViewModel(
            userRepository
        )
}
