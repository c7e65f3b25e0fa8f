/*
 * Builds a single UserViewModel from the given repository when constructed.
 */
package viewmodel

import repository.UserRepository

class UserViewModelHolder(userRepository: UserRepository) {
    val viewModel: UserViewModel =
        UserViewModel(
            userRepository
        )
}
