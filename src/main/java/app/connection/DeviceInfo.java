/*
 * Holds a device of one transport: each constructor sets one field and leaves the other two null.
 * The has* checks, equals, hashCode and toString all test the fields in the order Bluetooth, USB,
 * TCP.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

public final class DeviceInfo {
    public final UsbDevice usbDevice;
    public final BluetoothDevice bluetoothDevice;
    public final TcpEndpoint tcpDevice;

    public DeviceInfo(BluetoothDevice btDevice) {
        this.bluetoothDevice = btDevice;
        tcpDevice = null;
        usbDevice = null;
    }

    public DeviceInfo(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        bluetoothDevice = null;
        tcpDevice = null;
    }

    public DeviceInfo(TcpEndpoint tcpDevice) {
        this.tcpDevice = tcpDevice;
        bluetoothDevice = null;
        usbDevice = null;
    }

    public boolean hasBluetooth() {
        return bluetoothDevice != null;
    }

    public boolean hasUsb() {
        return usbDevice != null;
    }

    public boolean hasTcp() {
        return tcpDevice != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DeviceInfo that = (DeviceInfo) obj;

        // Equality follows the first non-null field of this object only; two distinct instances
        // whose fields are all null compare unequal.
        if (bluetoothDevice != null) {
            return bluetoothDevice.equals(that.bluetoothDevice);
        } else if (usbDevice != null) {
            return usbDevice.equals(that.usbDevice);
        } else if (tcpDevice != null) {
            return tcpDevice.equals(that.tcpDevice);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns the hash of the set field, or 0 when none is set, consistent with equals.
        if (bluetoothDevice != null) return bluetoothDevice.hashCode();
        if (usbDevice != null) return usbDevice.hashCode();
        if (tcpDevice != null) return tcpDevice.hashCode();
        return 0;
    }

    @Override
    public String toString() {
        if (hasBluetooth()) {
            String name = bluetoothDevice.getName();
            // A null Bluetooth name falls back to "Unknown Device"; note the two spaces after
            // "BT".
            return "BT  •  " + (name != null ? name : "Unknown Device");
        } else if (hasUsb()) {
            // Ids print as four-digit uppercase hex, e.g. vendor 4660 and product 1 give "USB •
            // 1234:0001".
            return String.format("USB • %04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId());
        } else if (hasTcp()) {
            return "TCP • " + tcpDevice.address;
        }
        return "Unknown Device";
    }
}
