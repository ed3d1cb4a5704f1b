/*
 * Pairs a numeric code with its message. Both are fixed at construction, and the message may be
 * null since nothing checks it.
 */
package results;

/**
 * The outcome of a load step: code 0 is success, anything else the error code, with its message.
 */
public class Result {
    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
