/*
 * Keeps a numeric code beside the exception message; the message-only constructor delegates with
 * code 0, so every instance has a code.
 */
package exceptions;

/**
 * Why a chip read ended without success; code 0 when no code is known.
 */
public class ProcessingException extends Exception {
    private final int code;

    public ProcessingException(String message) {
        this(0, message);
    }

    public ProcessingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
