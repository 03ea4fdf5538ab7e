package app.sniffer;

import app.connection.SniffResult;

/**
 * Counts what one received buffer holds: UBX headers (sync bytes B5 62), NMEA sentence starts ("$"
 * followed by two capital letters), binary bytes and ASCII bytes (printable, CR, LF and TAB), and
 * whether one whole UBX frame with a correct checksum is in it.
 */
public final class DataSniffer {
    public static SniffResult analyze(byte[] data) {
        SniffResult result = new SniffResult();
        result.total = data.length;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if ((b >= 0x20 && b < 0x7F) || b == '\r' || b == '\n' || b == '\t') {
                result.asciiCount++;
            } else {
                result.binaryCount++;
            }
            if (b == 0xB5 && i + 1 < data.length && data[i + 1] == 0x62) {
                result.ubxHeaders++;
                if (isCompleteUbx(data, i)) {
                    result.completeUbx = true;
                }
            } else if (b == '$' && i + 2 < data.length && isCapital(data[i + 1]) && isCapital(data[i + 2])) {
                result.nmeaStarts++;
            }
        }
        return result;
    }

    private static boolean isCapital(byte b) {
        return b >= 'A' && b <= 'Z';
    }

    /**
     * A frame is sync (2), class, id, length (2, little endian), payload and two Fletcher checksum
     * bytes taken over class to payload.
     */
    private static boolean isCompleteUbx(byte[] data, int start) {
        if (start + 6 > data.length) {
            return false;
        }
        int length = (data[start + 4] & 0xFF) | (data[start + 5] & 0xFF) << 8;
        int end = start + 6 + length;
        if (end + 2 > data.length) {
            return false;
        }
        int ckA = 0;
        int ckB = 0;
        for (int i = start + 2; i < end; i++) {
            ckA = (ckA + (data[i] & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        return ckA == (data[end] & 0xFF) && ckB == (data[end + 1] & 0xFF);
    }
}
