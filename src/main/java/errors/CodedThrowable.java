/*
 * Throwable that holds only an integer code, read back through getCode.
 */
package errors;

public class CodedThrowable extends Throwable {
    private int code;

    public CodedThrowable(int code) {
        this.code = code;
    }

    public int getCode(){
        return code;
    }

}
