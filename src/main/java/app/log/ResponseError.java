/*
 * Holds a user-facing error message with an optional numeric code and exception detail; a null
 * message falls back to the built-in default text.
 */
package app.log;

public class ResponseError {

    private String message = "There seems to be some error in getting response.\nPlease try again or visit later";
    private String detail = "";
    private int code;

    public ResponseError(int code) {
        this(code, "There seems to be some error in getting response.\nPlease try again or visit later");
    }

    public ResponseError(int code, String response) {
        message = response != null ?  response : "There seems to be some error in getting response.\nPlease try again or visit later";
        this.code = code;

    }

    public ResponseError(String message, Exception e){
        this.message = message != null ? message : "There seems to be some error in getting response.\nPlease try again or visit later";
         // Only the exception's message text is kept, or an empty string when no exception is
         // given.
         detail = e != null ? e.getMessage() : "";


        StringBuffer err = new StringBuffer();
        err.append("Class & Reason: " + this.message).append(
                System.getProperty("line.separator"));
        err.append("Exception Message: " + detail);

    }


    public ResponseError(String response) {
        // A message without a code gets -1, while the exception constructor leaves code at 0.
        this(-1, response);
    }

    public String getMessage() {
        return message;
    }
}
