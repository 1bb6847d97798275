/*
 * An immutable wrapper for one int code; compare it with SUCCESS and CONNECTION_LOST, and read any
 * other value as a status word.
 */
package results;

/**
 * How a chip read ended: SUCCESS, CONNECTION_LOST, or the status word of the chip's failing answer (e.g. 0x6A82).
 */
public class ProcessingResult {
    public static final int SUCCESS = 1;
    public static final int CONNECTION_LOST = 2;

    public final int code;

    public ProcessingResult(int code) {
        this.code = code;
    }
}
