/*
 * Lists three connection kinds, each carrying the label shown for it; TCP displays as "Network".
 */
package app.connection;

public enum ConnectionType {
    BLUETOOTH("Bluetooth"),
    USB("USB"),
    TCP("Network");

    public final String displayName;

    ConnectionType(String displayName) {
        this.displayName = displayName;
    }
}
