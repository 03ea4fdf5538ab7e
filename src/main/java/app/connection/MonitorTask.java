/*
 * Runs one of two background checks on a shared TcpService, chosen by mode. One is a loop that
 * reports when no data has arrived for over 15 seconds. The other is a single check 5 seconds
 * after start that flags a stream with NMEA data but no UBX. Both read the fields that ReadThread
 * and ConnectThread.startReadThread update, and they report by posting tasks to the manager's main
 * handler.
 */
package app.connection;

import android.util.Log;

public final class MonitorTask implements Runnable {
    // 0=data timeout, 1=NMEA check

    public final TcpService service;

    public final int mode;

    public MonitorTask(TcpService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                // Polls every 2 seconds. If lastDataTime was stamped at start and no data arrives,
                // the checks at 2 to 14 seconds see at most 14000 ms. The check at 16 seconds sees
                // 16000 > 15000 and reports, so detection can lag the limit by up to 2 seconds.
                while (this.service.timeoutMonitoring.get() && this.service.connected.get()) {
                    try {
                        Thread.sleep(2000L);
                        // Rechecked after the sleep so that a disconnect during the wait produces
                        // no timeout report.
                        if (this.service.timeoutMonitoring.get() && this.service.connected.get()) {
                            long timeSinceLastData = System.currentTimeMillis() - this.service.lastDataTime;
                            long timeoutMs = 15000L;
                            if (timeSinceLastData > timeoutMs) {
                                Log.w("TcpService", "No data received for " + (timeSinceLastData / 1000) + " seconds");
                                if (this.service.manager != null) {
                                    Log.w("ConnectionManager", "TCP data timeout");
                                    this.service.manager.dispatcher.mainHandler.post(new TimeoutEvent(this.service.manager, 3));
                                }
                                // A timeout is reported once, then monitoring stops
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.d("TcpService", "Data timeout monitoring interrupted");
                        break;
                    }
                }
            }
            break;

            default: {
                Log.d("TcpService", "NMEA check started");

                try {
                    Thread.sleep(5000L);

                    if (this.service.nmeaMonitoring.get() && this.service.connected.get()) {
                        boolean ubxReceived = this.service.ubxReceived.get();
                        int nmeaCount = this.service.nmeaCount;

                        Log.d("TcpService", String.format("NMEA check completed - UBX received: %s, NMEA count: %d", ubxReceived, nmeaCount));

                        // With no UBX seen, a count of 3 or more posts NmeaTimeoutTask, while a
                        // count of 2 falls to the insufficient-data branch.
                        if (!ubxReceived && nmeaCount >= 3) {
                            Log.w("TcpService", "Pure NMEA stream detected - receiver needs UBX configuration");
                            if (this.service.manager != null && !this.service.stopping.get()) {
                                ConnectionManager manager = this.service.manager;
                                Log.w("ConnectionManager", "TCP NMEA timeout - pure NMEA stream detected");
                                manager.dispatcher.mainHandler.post(new NmeaTimeoutTask());
                            }
                        } else if (ubxReceived) {
                            Log.d("TcpService", "UBX data confirmed - receiver properly configured");
                        } else {
                            Log.d("TcpService", "Insufficient data for NMEA/UBX determination");
                        }
                    }

                } catch (InterruptedException e) {
                    Log.d("TcpService", "NMEA check interrupted");
                }
            }
            break;

        }


    }
}
