package handlers;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Lets the TCP dialog refresh the device dialog that opened it.
 */
public final class UnifiedDeviceListener {
    public final UnifiedDeviceDialogFragment fragment;

    public UnifiedDeviceListener(UnifiedDeviceDialogFragment fragment) {
        this.fragment = fragment;
    }
}
