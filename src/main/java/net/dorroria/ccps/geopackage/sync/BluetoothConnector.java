/*
 * Tries each UUID in list order and returns a wrapper around the first socket that connects. A
 * socket that fails is closed before the next UUID is tried. If all fail, the last IOException is
 * rethrown. The wrapper interface lets callers use the streams without depending on the Android
 * socket type.
 */
package net.dorroria.ccps.geopackage.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM connection to a device, trying each service UUID in turn.
 */
public final class BluetoothConnector {
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuids;

    public BluetoothConnector(BluetoothDevice device, BluetoothAdapter adapter, List<UUID> uuids) {
        this.device = device;
        this.adapter = adapter;
        this.uuids = uuids;
    }

    public final BluetoothSocketWrapper connect() throws IOException {
        // Thrown only when uuids is empty; each failed attempt replaces it with its own error.
        IOException failure = new IOException("No service UUID to connect to");
        for (UUID uuid : uuids) {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(uuid);
                // Discovery is cancelled before each connect, because a running discovery slows
                // connecting.
                adapter.cancelDiscovery();
                socket.connect();
                // The first success returns at once, so later UUIDs are never tried.
                return new NativeBluetoothSocket(socket);
            } catch (IOException e) {
                failure = e;
                if (socket != null) {
                    // A close failure is dropped so the loop still moves on to the next UUID.
                    try {
                        socket.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        throw failure;
    }

    public interface BluetoothSocketWrapper {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        void close() throws IOException;
    }

    public static final class NativeBluetoothSocket implements BluetoothSocketWrapper {
        private final BluetoothSocket socket;

        public NativeBluetoothSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public final InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public final OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public final void close() throws IOException {
            socket.close();
        }
    }
}
