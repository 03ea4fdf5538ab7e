package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the usb-serial-for-android CDC-ACM driver: one serial port that claims the device's
 * interface with a bulk IN endpoint and reads it by bulk transfers on the UsbDeviceConnection.
 */
public final class CdcAcmSerialDriver implements UsbSerialDriver {
    public final UsbDevice device;
    public final Port port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    public final class Port implements UsbSerialPort {
        public UsbDeviceConnection connection;
        public UsbInterface dataInterface;
        public UsbEndpoint readEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount() && readEndpoint == null; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        dataInterface = usbInterface;
                        readEndpoint = endpoint;
                        break;
                    }
                }
            }
            if (readEndpoint == null) {
                throw new IOException("No bulk IN endpoint on " + device.getDeviceName());
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim interface " + dataInterface.getId());
            }
            this.connection = connection;
        }

        @Override
        public int read(byte[] buffer, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            int n = connection.bulkTransfer(readEndpoint, buffer, buffer.length, timeoutMillis);
            // A negative count is a timeout or an aborted transfer: nothing was read.
            return Math.max(n, 0);
        }

        @Override
        public void close() throws IOException {
            if (connection != null) {
                connection.releaseInterface(dataInterface);
                connection = null;
            }
        }
    }
}
