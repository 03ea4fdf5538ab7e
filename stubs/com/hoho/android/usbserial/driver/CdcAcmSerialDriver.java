/*
 * Reads a USB device as one serial port: open claims the interface holding the first bulk IN
 * endpoint and initialises a UsbRequest on it; read queues one packet, at most the endpoint's max
 * packet size, and waits, giving 0 on timeout; close undoes open.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the usb-serial-for-android CDC-ACM driver: one serial port that claims the device's
 * interface with a bulk IN endpoint and reads it, one packet at a time, through a UsbRequest on the
 * UsbDeviceConnection.
 */
public final class CdcAcmSerialDriver implements UsbSerialDriver {
    public final UsbDevice device;
    public final Port port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    public final class Port implements UsbSerialPort {
        public UsbDeviceConnection connection;
        public UsbInterface dataInterface;
        public UsbEndpoint readEndpoint;
        public UsbRequest request;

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
            request = new UsbRequest();
            if (!request.initialize(connection, readEndpoint)) {
                throw new IOException("Could not initialize the read request");
            }
            this.connection = connection;
        }

        @Override
        public int read(byte[] buffer, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            ByteBuffer packet = ByteBuffer.wrap(buffer, 0, Math.min(buffer.length, readEndpoint.getMaxPacketSize()));
            if (!request.queue(packet)) {
                throw new IOException("Read request failed");
            }
            try {
                if (connection.requestWait(timeoutMillis) != request) {
                    throw new IOException("Read request failed");
                }
            } catch (TimeoutException e) {
                return 0;
            }
            return packet.position();
        }

        @Override
        public void close() throws IOException {
            if (connection != null) {
                request.close();
                connection.releaseInterface(dataInterface);
                connection = null;
            }
        }
    }
}
