/*
 * Pairs a numeric code with a message in final fields; toString joins them as ReaderError, the
 * code, a colon and the message.
 */
package errors;

/**
 * The error handed to the app's CompletionCallback.
 */
public class ReaderError {
    public final int code;
    public final String message;

    public ReaderError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ReaderError " + code + ": " + message;
    }
}
