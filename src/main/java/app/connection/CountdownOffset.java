/*
 * Immutable named offset in millimetres, with an enabled flag; its text form omits the number when
 * the offset is zero.
 */
package app.connection;

import java.util.Locale;

public final class CountdownOffset {
    public final String label;
    public final double offsetMm;
    public final boolean enabled;

    public CountdownOffset(String label, double offsetMm, boolean enabled) {
        this.label = label;
        this.offsetMm = offsetMm;
        this.enabled = enabled;
    }

    @Override
    public final String toString() {
        if (offsetMm == 0) {
            return label;
        }
        // Locale.US keeps a dot as the decimal mark: label "A" with 12.34 gives "A (12.3 mm)".
        return String.format(Locale.US, "%s (%.1f mm)", label, offsetMm);
    }
}
