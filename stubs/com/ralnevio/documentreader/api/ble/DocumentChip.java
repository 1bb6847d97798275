package com.ralnevio.documentreader.api.ble;

import android.nfc.TagLostException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an identity document's contactless chip (a device): one application (AID A0 00 00 02 47 10 01) whose
 * elementary files are EF.COM (011E, listing the data groups) and data group n (file 0100 + n, its text in a TLV
 * tagged as in EF.COM), answering plain ISO 7816-4 SELECT and READ BINARY. Its creator loads it with the data
 * groups' text; the BLE reader stand-in and a phone's NFC (in the start and tests) pass APDUs to it.
 */
public class DocumentChip {
    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x09};

    private final Map<Integer, byte[]> files = new HashMap<>();
    private volatile boolean present = true;
    private boolean applicationSelected;
    private byte[] selected;

    /**
     * @param dataGroups the text of each data group, by number (1-16)
     */
    public DocumentChip(Map<Integer, String> dataGroups) {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> group : dataGroups.entrySet()) {
            int tag = dataGroupTag(group.getKey());
            tags.write(tag);
            files.put(0x0100 + group.getKey(), tlv(tag, group.getValue().getBytes()));
        }
        // EF.COM here holds only the list of data group tags; a real document's EF.COM also holds
        // the LDS version and Unicode version objects.
        files.put(0x011E, tlv(0x60, tlv(0x5C, tags.toByteArray())));
    }

    /** The ICAO tag of data group n: 61 for DG1, 75 for DG2, 6B for DG11, ... */
    public static int dataGroupTag(int number) {
        int[] tags = {0x61, 0x75, 0x63, 0x76, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70};
        return tags[number - 1];
    }

    /** A removed chip answers nothing: the field is lost. */
    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isPresent() {
        return present;
    }

    /** Answer to reset: also resets the selected files. */
    public synchronized byte[] powerOn() {
        applicationSelected = false;
        selected = null;
        return ATR.clone();
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (!present) {
            throw new TagLostException("Tag was lost.");
        }
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        if (ins == 0xA4) {
            int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (p1 == 0x04) {
                applicationSelected = Arrays.equals(data, AID);
                selected = null;
                return sw(applicationSelected ? 0x9000 : 0x6A82);
            }
            if (p1 == 0x02 && lc == 2) {
                byte[] file = applicationSelected ? files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
                if (file == null) {
                    return sw(0x6A82);
                }
                selected = file;
                return sw(0x9000);
            }
            return sw(0x6A86);
        }
        if (ins == 0xB0) {
            if (selected == null) {
                return sw(0x6986);
            }
            int offset = (p1 << 8) | p2;
            int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (offset >= selected.length) {
                return sw(0x6B00);
            }
            int count = Math.min(le == 0 ? 256 : le, selected.length - offset);
            byte[] answer = Arrays.copyOf(Arrays.copyOfRange(selected, offset, offset + count), count + 2);
            answer[count] = (byte) 0x90;
            return answer;
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
