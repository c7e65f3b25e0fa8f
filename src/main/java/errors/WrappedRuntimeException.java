/*
 * Unchecked exception that only wraps the given throwable as its cause.
 */
package errors;

public class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(Throwable causedBy) {
        super(causedBy);
    }
}
