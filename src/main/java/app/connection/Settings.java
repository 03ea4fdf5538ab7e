/*
 * Plain holder of one boolean flag and five int fields, with no behaviour.
 */
package app.connection;

public final class Settings {
    public boolean flag;
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
}
