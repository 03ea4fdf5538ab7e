/*
 * Holds one TCP receiver's host, port and display name, with the "host:port" address built once in
 * the constructor. Equality and hashing use all three of host, port and name.
 */
package app.connection;

import java.util.Objects;

/**
 * One TCP receiver: host, port and display name. address is "host:port".
 */
public final class TcpEndpoint {
    public final String host;
    public final int port;
    public final String name;
    public final String address;

    public TcpEndpoint(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.address = host + ":" + port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TcpEndpoint)) return false;
        TcpEndpoint that = (TcpEndpoint) obj;
        // Name is part of equality, so two entries for the same host and port but with different
        // names are unequal; name may be null because Objects.equals is used for it.
        return port == that.port && host.equals(that.host) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, name);
    }
}
