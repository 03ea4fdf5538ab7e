package com.hoho.android.usbserial.driver;

import java.util.List;

/**
 * Stand-in for the usb-serial-for-android driver type: one USB device and its serial ports.
 */
public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
