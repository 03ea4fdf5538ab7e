package app.connection;

/**
 * Counts that DataSniffer.analyze finds in one buffer.
 */
public final class SniffResult {
    public int total;
    public int ubxHeaders;
    public int nmeaStarts;
    public int binaryCount;
    public int asciiCount;
    public boolean completeUbx;
}
