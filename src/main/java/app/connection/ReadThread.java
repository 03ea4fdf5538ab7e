/*
 * Reads the owning service's Bluetooth or TCP input stream on a dedicated thread. Each chunk is
 * copied and forwarded to the manager's dispatcher while the service stays connected and is not
 * stopping. The TCP path also stamps lastDataTime and passes each chunk to TcpService.processData,
 * which feeds the checks that MonitorTask runs. If the loop ends through end of stream or an error
 * while the service still counts as connected and not stopping, this is treated as a remote drop
 * and calls the service's disconnect.
 */
package app.connection;

import android.util.Log;

import app.tasks.ConnectTask;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class ReadThread extends Thread {
    // 0=Bluetooth, 1=TCP
    public final Object owner;
    /**
     * One buffer is reused for every read, so each chunk is copied into an array of exactly
     * bytesRead bytes before being handed on; handing over the buffer itself would let the next
     * read overwrite data passed earlier.
     */
    public final byte[] buffer = new byte[1024];
    public final int mode;

    public ReadThread(BluetoothService service) {
        this.mode = 0;
        this.owner = service;
        this.setName("BtRead");
    }

    public ReadThread(TcpService service) {
        this.mode = 1;
        this.owner = service;
        this.setName("TcpRead");
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                Log.d("BluetoothService", "ReadThread started");

                while (((BluetoothService) this.owner).connected.get() && !this.isInterrupted() && !((BluetoothService) this.owner).stopping.get()) {
                    try {
                        int bytesRead = ((BluetoothService) this.owner).inputStream.read(buffer);
                        // A read of 0 bytes matches neither branch and simply loops again.
                        if (bytesRead > 0) {
                            byte[] data = new byte[bytesRead];
                            System.arraycopy(buffer, 0, data, 0, bytesRead);

                            if (((BluetoothService) this.owner).manager != null && !((BluetoothService) this.owner).stopping.get()) {
                                ((BluetoothService) this.owner).manager.dispatcher.onDataReceived(data);
                            }

                        } else if (bytesRead == -1) {
                            Log.d("BluetoothService", "Bluetooth stream reached end (remote disconnection)");
                            break;
                        }

                    } catch (IOException e) {
                        // When stopping is set or connected is already false, the error comes from
                        // an intended disconnect and is only logged at debug level. Otherwise it
                        // is posted to the manager as a ConnectTask. Either way the loop ends.
                        if (!((BluetoothService) this.owner).stopping.get() && ((BluetoothService) this.owner).connected.get()) {
                            String message = e.getMessage();
                            if (message != null && message.toLowerCase().contains("socket closed")) {
                                Log.d("BluetoothService", "Bluetooth socket closed: " + message);
                            } else {
                                Log.e("BluetoothService", "Bluetooth read error: " + message, e);
                            }
                            if (((BluetoothService) this.owner).manager != null) {
                                ConnectionManager manager = ((BluetoothService) this.owner).manager;
                                manager.dispatcher.mainHandler.post(new ConnectTask(manager, 7, e));
                            }
                        } else {
                            Log.d("BluetoothService", "Bluetooth read interrupted during disconnect");
                        }
                        break;
                    }
                }

                Log.d("BluetoothService", "ReadThread finished");
                // Uses the same test as the error handling to tell an unexpected drop from a
                // requested shutdown; only a drop calls disconnect here.
                if (!((BluetoothService) this.owner).stopping.get() && ((BluetoothService) this.owner).connected.get()) {
                    Log.d("BluetoothService", "Unexpected Bluetooth disconnection, cleaning up");
                    ((BluetoothService) this.owner).disconnect();
                }

            }
            break;

            default: {
                Log.d("TcpService", "ReadThread started");

                while (((TcpService) this.owner).connected.get() && !this.isInterrupted() && !((TcpService) this.owner).stopping.get()) {
                    try {
                        int bytesRead = ((TcpService) this.owner).inputStream.read(buffer);
                        if (bytesRead > 0) {
                            byte[] data = new byte[bytesRead];
                            System.arraycopy(buffer, 0, data, 0, bytesRead);

                            ((TcpService) this.owner).lastDataTime = System.currentTimeMillis();
                            TcpService.processData(((TcpService) this.owner), data);

                            if (((TcpService) this.owner).manager != null && !((TcpService) this.owner).stopping.get()) {
                                ((TcpService) this.owner).manager.dispatcher.onDataReceived(data);
                            }

                        } else if (bytesRead == -1) {
                            Log.d("TcpService", "TCP stream reached end (remote disconnection)");
                            break;
                        }

                    } catch (SocketTimeoutException e) {
                        // Raised by the 5000 ms read timeout set at connect; continuing keeps an
                        // idle stream open while letting the loop recheck its flags.
                        continue;

                    } catch (SocketException e) {
                        if (!((TcpService) this.owner).stopping.get() && ((TcpService) this.owner).connected.get()) {
                            Log.d("TcpService", "TCP socket exception: " + e.getMessage());
                        }
                        break;

                    } catch (IOException e) {
                        if (!((TcpService) this.owner).stopping.get() && ((TcpService) this.owner).connected.get()) {
                            Log.e("TcpService", "TCP read error", e);
                            if (((TcpService) this.owner).manager != null) {
                                ((TcpService) this.owner).manager.onError("TCP read error: " + e.getMessage());
                            }
                        }
                        break;
                    }
                }

                Log.d("TcpService", "ReadThread finished");
                if (!((TcpService) this.owner).stopping.get() && ((TcpService) this.owner).connected.get()) {
                    Log.d("TcpService", "Unexpected disconnection, cleaning up");
                    ((TcpService) this.owner).disconnect();
                }
            }
            break;

        }


    }
}
