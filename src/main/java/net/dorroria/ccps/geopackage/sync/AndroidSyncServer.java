/*
 * Runs the server half of the Bluetooth revision sync. _start asks for the device to be
 * discoverable for 60 seconds and watches scan-mode changes, starting an AcceptThread while
 * discoverable and failing the sync if discoverability lapses with no connection. After accept, a
 * stack of SyncState values drives messageReceived and performAction through these steps: receive
 * the client's revisions, send the common revision, receive the client's changes, send a new
 * revision id, send local changes since the common revision, then apply the received changes. Each
 * step pops itself, and any exception ends the sync with finish(false).
 */
package net.dorroria.ccps.geopackage.sync;

import android.app.Activity;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSyncServer extends SyncCommon implements SyncServer {
    private static final Logger LOG = LoggerFactory.IMPL;

    private SyncServerCallback syncServerCallback;
    /**
     * Carries data between steps: RECEIVE_REVISIONS fills it and SEND_GET_CHANGES reads it;
     * changeFile is likewise fetched in SEND_REVISION_UUID and sent in SEND_CHANGES.
     */
    private Set<Revision> clientRevisions;
    private File changeFile;
    AcceptThread serverAcceptThread;
    private BroadcastReceiver discBroadcastReceiver;
    private final Stack<SyncState> SYNC_STATES = new Stack<>();

    @Override
    protected final void _start(Activity activity, SyncCallback syncCallback) {
        this.syncServerCallback = (SyncServerCallback)syncCallback;
        
        IntentFilter filter = new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        discBroadcastReceiver = new BroadcastReceiver() {
            private boolean wasDiscoverable = false;

            @Override
            public final void onReceive(Context context, Intent intent) {
                // A broadcast without the scan-mode extra counts as SCAN_MODE_NONE.
                int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, android.bluetooth.BluetoothAdapter.SCAN_MODE_NONE);
                switch(state) {
                    case android.bluetooth.BluetoothAdapter.SCAN_MODE_NONE:
                    case android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                        // Fails only after discoverability was granted and while no client is
                        // connected, so the discoverable window ran out unused; a non-discoverable
                        // broadcast before that is ignored.
                        if(wasDiscoverable && connectedThread == null)
                            finish(false);
                        break;
                    case android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                        wasDiscoverable = true;
                        // Each discoverable broadcast while unconnected starts another
                        // AcceptThread and replaces the serverAcceptThread reference.
                        if(connectedThread == null) {
                            serverAcceptThread = new AcceptThread();
                            serverAcceptThread.start();
                        }
                        break;
                }
            }
        };
        activity.registerReceiver(discBroadcastReceiver, filter);

        syncServerCallback.updateStatus(SyncCallback.Status.DISCOVERING_DEVICES);
        
        Intent discoverableIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // When the 60-second window ends, the receiver above sees the scan mode drop and fails the
        // sync if nobody connected.
        discoverableIntent.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        activity.startActivity(discoverableIntent);
    }

    @Override
    public final void start(SyncServerCallback syncCallback) {
        super.start(ActivityRegistry.getCurrentInstance(), syncCallback);
    }

    @Override
    protected final void _finish() {
        syncServerCallback = null;
        clientRevisions = null;
        changeFile = null;

        if(serverAcceptThread != null) {
            // Closing the server socket makes a blocked accept throw IOException, which ends the
            // AcceptThread.
            serverAcceptThread.cancel();
            serverAcceptThread = null;
        }
        if(activity != null && discBroadcastReceiver != null) {
            activity.unregisterReceiver(discBroadcastReceiver);
            discBroadcastReceiver = null;
        }
    }

    enum SyncState {
        RECEIVE_REVISIONS, SEND_GET_CHANGES, RECEIVE_CHANGES, SEND_REVISION_UUID, SEND_CHANGES, APPLY_CHANGES
    }

    /**
     * Pushed in reverse so RECEIVE_REVISIONS is on top and the server waits for the client before
     * sending anything.
     */
    public AndroidSyncServer() {
        SYNC_STATES.add(SyncState.APPLY_CHANGES);
        SYNC_STATES.add(SyncState.SEND_CHANGES);
        SYNC_STATES.add(SyncState.SEND_REVISION_UUID);
        SYNC_STATES.add(SyncState.RECEIVE_CHANGES);
        SYNC_STATES.add(SyncState.SEND_GET_CHANGES);
        SYNC_STATES.add(SyncState.RECEIVE_REVISIONS);
    }

    @Override
    protected final void messageReceived(Object message) {
        try {
            SyncState syncState = SYNC_STATES.peek();

            if(syncState.equals(SyncState.RECEIVE_REVISIONS)) {
                SYNC_STATES.pop();
                String json = message.toString();

                // Replaced rather than merged, so only the most recent revision list is used.
                clientRevisions = new HashSet<>();

                JSONArray jsonArray = new JSONArray(json);

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String revision = jsonObject.getString("revision");
                    // A missing parent_revision yields null, recorded as a revision without
                    // parent.
                    String parent_revision = jsonObject.optString("parent_revision", null);

                    UUID revisionUuid = UUID.fromString(revision);
                    UUID parentRevisionUuid = parent_revision != null ? UUID.fromString(parent_revision) : null;

                    clientRevisions.add(new Revision(revisionUuid, parentRevisionUuid));
                }
            } else if(syncState.equals(SyncState.RECEIVE_CHANGES)) {
                SYNC_STATES.pop();
                // A fresh id is chosen for the revision these changes produce; SEND_REVISION_UUID
                // sends it, or null when there is nothing to sync.
                newRevision = UUID.randomUUID();
                receiveChanges(message);
            }

            performAction();
        } catch (Exception ex) {
            LOG.error(AndroidSyncServer.class, "Failed to receive message: ", ex);
            finish(false);
        }
    }

    private void performAction() {
        try {
            SyncState syncState = SYNC_STATES.peek();

            if (syncState.equals(SyncState.SEND_GET_CHANGES)) {
                SYNC_STATES.pop();

                // The callback picks the common revision from the client's list, and the client
                // then sends its changes since that revision.
                commonRevision = syncServerCallback.getCommonRevision(clientRevisions);

                sendRevision(commonRevision);
            } else if (syncState.equals(SyncState.SEND_REVISION_UUID)) {
                SYNC_STATES.pop();

                changeFile = syncServerCallback.getChangeFile(commonRevision);
                // If this side has no existing change file and receivedChangeFile is null,
                // newRevision is cleared and null is sent; the client stores that null as its new
                // revision.
                if( ( changeFile == null || !changeFile.exists() ) && receivedChangeFile == null )
                    newRevision = null;

                sendRevision(newRevision);
            } else if (syncState.equals(SyncState.SEND_CHANGES)) {
                SYNC_STATES.pop();

                sendChanges(changeFile);
            } else if (syncState.equals(SyncState.APPLY_CHANGES)) {
                SYNC_STATES.pop();

                applyChanges();
            }

            // Same chaining as the client: after RECEIVE_CHANGES pops, SEND_REVISION_UUID,
            // SEND_CHANGES and APPLY_CHANGES run in one pass, then the empty stack stops the
            // chain. After RECEIVE_REVISIONS, only SEND_GET_CHANGES runs before RECEIVE_CHANGES
            // halts it.
            if (SYNC_STATES.size() > 0 && !syncState.equals(SYNC_STATES.peek()))
                performAction();
        } catch (Exception ex) {
            LOG.error(AndroidSyncServer.class, "Failed to performAction: ", ex);
            finish(false);
        }
    }

    private void sendRevision(UUID revision) throws JSONException {
        // A null revision goes out as a null payload, which the client's RECEIVE_REVISION_UUID
        // step reads as no new revision.
        connectedThread.send(null, revision != null ? revision.toString() : null);
    }

    final class AcceptThread extends Thread {
        private final BluetoothServerSocket btServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                // A listen failure is logged and leaves the socket null, which makes run fail the
                // sync.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("GeoPackageSyncService", MY_UUID);
            } catch (IOException ex) {
                LOG.error(AndroidSyncServer.class, "Failed to listenUsingRfcommWithServiceRecord: ", ex);
            }

            this.btServerSocket = tmp;
        }

        @Override
        public final void run() {
            BluetoothSocket sock;

            if(btServerSocket == null) {
                finish(false);
                return;
            }

            // accept blocks until a client connects; a null result is retried, while an
            // IOException, also thrown when cancel closes the socket, ends the thread without
            // calling finish.
            do {
                try {
                    sock = btServerSocket.accept();
                } catch (IOException ex) {
                    LOG.error(AndroidSyncServer.class, "Failed to accept socket: ", ex);
                    return;
                }
            } while(sock == null);

            // _finish may already have cleared the callback, in which case the status update is
            // skipped.
            if(syncServerCallback != null)
                syncServerCallback.updateStatus(SyncCallback.Status.CONNECTING);

            // performAction is not called here because the first step is a receive, so the
            // exchange waits for the client's revision message.
            manageConnectedSocket(new BluetoothConnector.NativeBluetoothSocket(sock));
        }

        public final void cancel() {
            if(btServerSocket != null) {
                try {
                    btServerSocket.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
