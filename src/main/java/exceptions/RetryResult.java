/*
 * Only carries the failed read's error code, in a final field.
 */
package exceptions;

/**
 * A chip read failed with a retryable error and is read again.
 */
public class RetryResult {
    public final int errorCode;

    public RetryResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
