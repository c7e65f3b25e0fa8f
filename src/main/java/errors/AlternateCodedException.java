/*
 * Checked exception that carries a message and always the code 1009.
 */
package errors;

public class AlternateCodedException extends CodedException {
    public AlternateCodedException(String message) {
        super(1009, message);
    }
}
