package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Stand-in for the usb-serial-for-android port type: opened on a device connection, read with a
 * timeout, then closed.
 */
public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    /** Returns the bytes read, 0 when nothing arrived within the timeout. */
    int read(byte[] buffer, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
