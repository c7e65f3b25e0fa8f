/*
 * Defines the closed set of error results. Each case is an immutable data class with an error
 * code. Most cases also record the stage that failed and an optional message.
 */
package app.result

sealed interface AppError {
    data class GenericException(val errorCode : String, val errorMessage : String) : AppError
    data class ApiException (
        val errorCode : String,
        val exceptionDuring : String,
        val exceptionMessage : String?
    ) : AppError
    data class DataPreparationException(
        val errorCode : String,
        val exceptionDuring : String,
        val exceptionMessage : String?
    ) : AppError
    /**
     * Adds exceptionAt to the stage recorded in exceptionDuring.
     */
    data class DBError(
        val errorCode : String,
        val exceptionDuring : String,
        val exceptionAt : String,
        val exceptionMessage : String?
    ) : AppError

    data class UnzipException(
        val errorCode : String,
        val exceptionMessage : String?
    ) : AppError
}
