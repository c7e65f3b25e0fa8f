/*
 * Checked exception base that pairs an integer code with an optional message or cause; getCode
 * returns whatever code the constructor received.
 */
package errors;

public class CodedException extends Exception {
    private int code;

    public CodedException(int code) {
        this.code = code;
    }

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }

    public int getCode(){
        return code;
    }
}
