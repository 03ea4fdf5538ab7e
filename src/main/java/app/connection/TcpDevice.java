package app.connection;

import java.util.Objects;

/**
 * One saved device of any ConnectionType. For TCP the address is "host:port" and the
 * identifier is its lower-case form; Bluetooth and USB use the device address for both. Two saved
 * devices are equal when type and identifier match.
 */
public final class TcpDevice {
    public final String name;
    public final ConnectionType type;
    public final String address;
    public final String identifier;
    public final long lastUsed;

    public TcpDevice(String name, ConnectionType type, String address, String identifier, long lastUsed) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.identifier = identifier;
        this.lastUsed = lastUsed;
    }

    public static TcpDevice create(String host, int port, String name) {
        String address = host + ":" + port;
        return new TcpDevice(name, ConnectionType.TCP, address, address.toLowerCase(), System.currentTimeMillis());
    }

    /** The host of a TCP device: the address before its last colon. */
    public final String host() {
        return address.substring(0, address.lastIndexOf(':'));
    }

    /** The port of a TCP device: the number after the address's last colon. */
    public final int port() {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    public final String describe() {
        return name + " (" + type.displayName + ", " + identifier + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TcpDevice)) return false;
        TcpDevice that = (TcpDevice) obj;
        return type == that.type && identifier.equals(that.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, identifier);
    }
}
