/*
 * CodedException that always uses code 1002, with or without a message.
 */
package errors;

public class DefaultCodedException extends CodedException {
    public DefaultCodedException() {
        super(1002);
    }

    public DefaultCodedException(String message) {
        super(1002, message);
    }
}
