/*
 * Holds the state both sync sides share and the order in which they run. start records the
 * activity and callback, waits for Bluetooth through a one-shot state receiver if it is off, then
 * runs the subclass's _start and bluetoothOn. Once a socket exists, manageConnectedSocket starts
 * ConnectedThread, which reads framed messages and passes each one to messageReceived. The
 * subclass then uses sendChanges, receiveChanges and applyChanges. finish runs only once and
 * reports SUCCESS only if applyChanges succeeded.
 */
package net.dorroria.ccps.geopackage.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the sync client and server share: switching Bluetooth on, the connection and its framing
 * (a JSON header with the text and the byte count, then the bytes), and the change files.
 */
public abstract class SyncCommon {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * The RFCOMM service record of "GeoPackageSyncService".
     */
    static final UUID MY_UUID = UUID.nameUUIDFromBytes("GeoPackageSyncService".getBytes(StandardCharsets.UTF_8));

    protected android.bluetooth.BluetoothAdapter bluetoothAdapter;
    protected Activity activity;
    protected ConnectedThread connectedThread;
    /**
     * Without a newRevision, applyChanges applies nothing but still counts as done.
     */
    protected UUID commonRevision;
    protected UUID newRevision;
    /**
     * Null when the other side sent no bytes.
     */
    protected File receivedChangeFile;
    private SyncCallback syncCallback;
    private BroadcastReceiver stateReceiver;
    /**
     * Set only after applyChanges succeeds; when the connection closes, it decides whether the
     * sync succeeded.
     */
    private boolean applied;
    /**
     * Makes finish run once and silences the close log when the connection was ended on purpose.
     */
    private boolean finished;

    protected abstract void _start(Activity activity, SyncCallback syncCallback);

    protected abstract void _finish();

    protected abstract void messageReceived(Object message);

    protected final void start(Activity activity, SyncCallback syncCallback) {
        this.activity = activity;
        this.syncCallback = syncCallback;
        // Assumes the default adapter is an AndroidBluetoothAdapter; any other type makes this
        // cast throw ClassCastException.
        bluetoothAdapter = ((AndroidBluetoothAdapter) SyncFactory.getDefaultAdapter()).internalInstance;

        boolean enabled = bluetoothAdapter.isEnabled();
        if (!enabled) {
            syncCallback.updateStatus(SyncCallback.Status.ENABLING_BLUETOOTH);
            stateReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // A missing extra gives -1, which never equals STATE_ON, so only the switch to
                    // on triggers bluetoothOn.
                    if (intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1) == android.bluetooth.BluetoothAdapter.STATE_ON)
                        bluetoothOn();
                }
            };
            activity.registerReceiver(stateReceiver, new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // _start runs before bluetoothOn in both cases, so the subclass is set up before Bluetooth
        // is reported as on.
        _start(activity, syncCallback);
        if (enabled)
            bluetoothOn();
    }

    /**
     * Drops the one-shot receiver so later state broadcasts do not call this again.
     */
    protected void bluetoothOn() {
        if (stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * finish can be called from the reader thread, from send and from applyChanges;
     * synchronization and the flag make only the first call count.
     */
    protected final synchronized void finish(boolean success) {
        if (finished)
            return;
        finished = true;

        // Closing the socket unblocks the reader, whose own call to finish then returns at once.
        if (connectedThread != null)
            connectedThread.cancel();
        if (stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        _finish();
        syncCallback.updateStatus(success ? SyncCallback.Status.SUCCESS : SyncCallback.Status.FAILURE);
    }

    protected final void manageConnectedSocket(BluetoothConnector.BluetoothSocketWrapper socket) {
        try {
            connectedThread = new ConnectedThread(socket);
        } catch (IOException ex) {
            LOG.error(SyncCommon.class, "Failed to open the connection: ", ex);
            finish(false);
            return;
        }
        syncCallback.updateStatus(SyncCallback.Status.SYNCHRONIZING);
        connectedThread.start();
    }

    /**
     * Stores a received change file; a message without bytes means the other side has no changes.
     */
    protected final void receiveChanges(Object message) throws IOException {
        // Reset first, so a message without bytes never leaves an earlier file in place.
        receivedChangeFile = null;
        if (message instanceof byte[]) {
            File dir = new File(FileManager.getFileDirectory(), "GeopackageChangeFiles");
            dir.mkdirs();
            // A random name keeps files from earlier syncs from being overwritten.
            receivedChangeFile = new File(dir, UUID.randomUUID() + ".gpkg");
            FileUtils.writeByteArrayToFile(receivedChangeFile, (byte[]) message);
        }
    }

    protected final void sendChanges(File changeFile) throws IOException, JSONException {
        // With no file, this sends a header with length -1. The receiver passes that on as a null
        // message, which makes receiveChanges leave receivedChangeFile null.
        connectedThread.send(changeFile != null && changeFile.exists() ? FileUtils.readFileToByteArray(changeFile) : null, null);
    }

    /**
     * Applies the other side's changes under the new revision. Without a new revision neither
     * side had changes.
     */
    protected final void applyChanges() {
        try {
            if (newRevision != null)
                syncCallback.applyChanges(receivedChangeFile, newRevision);
            // Reached also when newRevision is null, so a sync with no changes on either side
            // still succeeds.
            applied = true;
        } catch (Exception ex) {
            LOG.error(SyncCommon.class, "Failed to apply changes: ", ex);
            finish(false);
        }
    }

    /**
     * Reads messages until the connection closes; the sync has succeeded if the changes were
     * applied by then.
     */
    protected final class ConnectedThread extends Thread {
        private final BluetoothConnector.BluetoothSocketWrapper socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        ConnectedThread(BluetoothConnector.BluetoothSocketWrapper socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public final void run() {
            try {
                while (true) {
                    // Each frame is a 4-byte big-endian header length, the UTF-8 JSON header, then
                    // length raw bytes. A negative header length throws and ends the loop.
                    byte[] header = new byte[in.readInt()];
                    in.readFully(header);
                    JSONObject json = new JSONObject(new String(header, StandardCharsets.UTF_8));
                    TransmissionWrapper transmission = new TransmissionWrapper();
                    transmission.str = json.isNull("str") ? null : json.getString("str");
                    int length = json.getInt("length");
                    // -1 means no byte part, while 0 delivers an empty byte array.
                    if (length >= 0) {
                        transmission.bytes = new byte[length];
                        in.readFully(transmission.bytes);
                    }
                    // When both are present, the bytes take precedence over the text.
                    messageReceived(transmission.bytes != null ? transmission.bytes : transmission.str);
                }
            } catch (Exception ex) {
                if (!finished)
                    LOG.info(SyncCommon.class, "Connection closed: " + ex);
                finish(applied);
            }
        }

        /**
         * Synchronized so frames written from different threads never interleave.
         */
        public final synchronized void send(byte[] bytes, String str) throws JSONException {
            TransmissionWrapper transmission = new TransmissionWrapper(bytes, str);
            JSONObject json = new JSONObject();
            json.put("str", transmission.str == null ? JSONObject.NULL : transmission.str);
            json.put("length", transmission.bytes == null ? -1 : transmission.bytes.length);
            byte[] header = json.toString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(header.length);
                out.write(header);
                if (transmission.bytes != null)
                    out.write(transmission.bytes);
                out.flush();
            } catch (IOException ex) {
                LOG.error(SyncCommon.class, "Failed to send: ", ex);
                finish(false);
            }
        }

        final void cancel() {
            try {
                // Close errors are ignored; closing is only used to stop the reader.
                socket.close();
            } catch (IOException ex) {
            }
        }
    }
}
