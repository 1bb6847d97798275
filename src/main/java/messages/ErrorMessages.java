/*
 * Turns a chip-read error code into a localized message for the user. A lost connection gets its
 * own text; any other code is formatted into a general message.
 */
package messages;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

import results.ProcessingResult;

/**
 * What a failed chip read's code means, for the user.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(Context context, int errorCode) {
        if (errorCode == ProcessingResult.CONNECTION_LOST) {
            return context.getString(R.string.rfid_error_connection_lost);
        }
        return context.getString(R.string.rfid_error_chip_answer, errorCode);
    }
}
