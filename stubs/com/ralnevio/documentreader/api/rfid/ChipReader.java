package com.ralnevio.documentreader.api.rfid;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import model.RecognitionResults;
import model.TextField;
import model.TextResult;
import model.TextValue;
import results.ProcessingResult;
import results.Progress;

/**
 * Stand-in for the chip-reading engine behind RfidViewModel.startReading. With plain ISO 7816-4 commands (no secure
 * messaging) it selects the document application (AID A0 00 00 02 47 10 01), reads EF.COM (011E) and each data
 * group it lists (file 0100 + n), reporting progress after each file. Each data group's text becomes a text field
 * (fieldType = data group number). The code is ProcessingResult.SUCCESS only when every answer ends in 9000;
 * otherwise it is the failing status word, or CONNECTION_LOST when the tag stops answering.
 */
public final class ChipReader {
    /** TextValue.source of values read from a chip. */
    public static final int SOURCE_CHIP = 1;
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int[] DATA_GROUP_TAGS = {0x61, 0x75, 0x63, 0x76, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B,
            0x6C, 0x6D, 0x6E, 0x6F, 0x70};
    private static final int CHUNK = 0xE0;
    private static final int WRONG_DATA = 0x6F00;

    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    public static final class Outcome {
        public final int code;
        /** The data groups read, also when the read failed on a later one. */
        public final RecognitionResults results;

        Outcome(int code, RecognitionResults results) {
            this.code = code;
            this.results = results;
        }
    }

    private static final class ChipError extends Exception {
        final int statusWord;

        ChipError(int statusWord) {
            this.statusWord = statusWord;
        }
    }

    private ChipReader() {
    }

    public static Outcome read(IUniversalNfcTag tag, ProgressListener listener) {
        RecognitionResults results = new RecognitionResults();
        results.textResult = new TextResult();
        try {
            tag.connect();
            command(tag, 0x04, AID);
            byte[] groups = value(value(readFile(tag, 0x011E), 0x60), 0x5C);
            listener.onProgress(new Progress(100 / (groups.length + 1)));
            for (int i = 0; i < groups.length; i++) {
                int number = dataGroupNumber(groups[i] & 0xFF);
                TextField field = new TextField();
                field.fieldType = number;
                TextValue text = new TextValue();
                text.source = SOURCE_CHIP;
                text.value = new String(value(readFile(tag, 0x0100 + number), groups[i] & 0xFF),
                        StandardCharsets.UTF_8);
                field.values.add(text);
                results.textResult.fields.add(field);
                listener.onProgress(new Progress((i + 2) * 100 / (groups.length + 1)));
            }
            return new Outcome(ProcessingResult.SUCCESS, results);
        } catch (ChipError e) {
            return new Outcome(e.statusWord, results);
        } catch (IOException e) {
            return new Outcome(ProcessingResult.CONNECTION_LOST, results);
        } finally {
            tag.close();
        }
    }

    private static byte[] readFile(IUniversalNfcTag tag, int fileId) throws IOException, ChipError {
        command(tag, 0x02, new byte[]{(byte) (fileId >> 8), (byte) fileId});
        byte[] head = readBinary(tag, 0, 4);
        if (head.length < 2) {
            throw new ChipError(WRONG_DATA);
        }
        int first = head[1] & 0xFF;
        int headerLength = first < 0x80 ? 2 : 2 + (first & 0x7F);
        if (head.length < headerLength) {
            throw new ChipError(WRONG_DATA);
        }
        int length = first < 0x80 ? first : 0;
        for (int i = 2; i < headerLength; i++) {
            length = (length << 8) | (head[i] & 0xFF);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int total = headerLength + length;
        byte[] part = Arrays.copyOf(head, Math.min(head.length, total));
        while (true) {
            file.write(part, 0, part.length);
            if (file.size() >= total) {
                return file.toByteArray();
            }
            part = readBinary(tag, file.size(), Math.min(CHUNK, total - file.size()));
            if (part.length == 0) {
                throw new ChipError(WRONG_DATA);
            }
        }
    }

    private static byte[] readBinary(IUniversalNfcTag tag, int offset, int count) throws IOException, ChipError {
        return check(tag.transceive(new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) count}));
    }

    /** SELECT by name (p1 04) or by file id (p1 02), no answer data. */
    private static void command(IUniversalNfcTag tag, int p1, byte[] data) throws IOException, ChipError {
        byte[] apdu = Arrays.copyOf(new byte[]{0x00, (byte) 0xA4, (byte) p1, 0x0C, (byte) data.length},
                5 + data.length);
        System.arraycopy(data, 0, apdu, 5, data.length);
        check(tag.transceive(apdu));
    }

    /** The answer's data, when its status word is 9000. */
    private static byte[] check(byte[] answer) throws ChipError {
        if (answer == null || answer.length < 2) {
            throw new ChipError(WRONG_DATA);
        }
        int statusWord = ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
        if (statusWord != 0x9000) {
            throw new ChipError(statusWord);
        }
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** The value of a TLV with a one-byte tag. */
    private static byte[] value(byte[] tlv, int tag) throws ChipError {
        if (tlv.length < 2 || (tlv[0] & 0xFF) != tag) {
            throw new ChipError(WRONG_DATA);
        }
        int first = tlv[1] & 0xFF;
        int headerLength = first < 0x80 ? 2 : 2 + (first & 0x7F);
        int length = first < 0x80 ? first : 0;
        for (int i = 2; i < headerLength && i < tlv.length; i++) {
            length = (length << 8) | (tlv[i] & 0xFF);
        }
        if (headerLength + length > tlv.length) {
            throw new ChipError(WRONG_DATA);
        }
        return Arrays.copyOfRange(tlv, headerLength, headerLength + length);
    }

    private static int dataGroupNumber(int tag) throws ChipError {
        for (int i = 0; i < DATA_GROUP_TAGS.length; i++) {
            if (DATA_GROUP_TAGS[i] == tag) {
                return i + 1;
            }
        }
        throw new ChipError(WRONG_DATA);
    }
}
