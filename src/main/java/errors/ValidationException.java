/*
 * CodedException that takes a message and always uses code 1002, the same code as
 * DefaultCodedException.
 */
package errors;

public class ValidationException extends CodedException {
    public ValidationException(String message) {
        super(1002, message);
    }
}
