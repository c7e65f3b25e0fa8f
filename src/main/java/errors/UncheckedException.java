/*
 * Runtime exception type that declares no fields or constructors of its own.
 */
package errors;

public class UncheckedException extends RuntimeException {
}
