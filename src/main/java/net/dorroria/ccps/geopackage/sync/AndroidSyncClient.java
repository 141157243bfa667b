/*
 * Runs the client half of a Bluetooth revision sync: _start registers a receiver that connects to
 * the first device found by discovery, and bluetoothOn begins that discovery. Once connected, a
 * stack of SyncState values drives the exchange, with performAction handling send and apply steps
 * and messageReceived handling incoming ones, each popping the step it completes. The order is:
 * send local revisions, receive the common revision, send changes since it, receive the new
 * revision id, receive the server's changes, apply them and finish. Any exception ends the sync
 * with finish(false).
 */
package net.dorroria.ccps.geopackage.sync;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidSyncClient extends SyncCommon implements SyncClient {
    private static final Logger LOG = LoggerFactory.IMPL;

    private SyncClientCallback syncClientCallback;
    private BroadcastReceiver actBroadcastReceiver;
    /**
     * Pending protocol steps, top first; both messageReceived and performAction peek it, so it is
     * the only record of where the exchange stands.
     */
    private final Stack<SyncState> SYNC_STATES = new Stack<>();
    @Override
    protected final void _start(Activity activity, SyncCallback syncCallback) {
        this.syncClientCallback = (SyncClientCallback)syncCallback;
        
        // The system enable request is started without waiting for its result; discovery is begun
        // in bluetoothOn, not here.
        if(!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBtIntent);
        }
        
        actBroadcastReceiver = new BroadcastReceiver() {
            // foundDevice lets the discovery-finished case recognise an empty scan, and
            // connectStarted keeps later devices from opening a second connection.
            boolean foundDevice = false;
            boolean connectStarted = false;

            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    foundDevice = true;
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Only the first reported device is tried, and none while connectedThread is
                    // set; later devices still set foundDevice but start nothing.
                    if(connectedThread == null && !connectStarted) {
                        connectStarted = true;
                        AndroidSyncClient.ConnectThread connectThread = new AndroidSyncClient.ConnectThread(device);

                        connectThread.start();
                    }
                } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // A scan that ends with no device reported fails the sync; once a device was
                    // found, the outcome is left to ConnectThread.
                    if(!foundDevice)
                        finish(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(actBroadcastReceiver, filter);
    }

    @Override
    public final void start(SyncClientCallback syncCallback) {
        super.start(ActivityRegistry.getCurrentInstance(), syncCallback);
    }

    @Override
    protected final void _finish() {
        syncClientCallback = null;

        // Cleared after unregistering, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if(activity != null && actBroadcastReceiver != null) {
            activity.unregisterReceiver(actBroadcastReceiver);

            actBroadcastReceiver = null;
        }
    }

    private enum SyncState {
        SEND_REVISIONS, RECIEVE_GET_CHANGES, SEND_CHANGES, RECEIVE_REVISION_UUID, RECEIVE_CHANGES, APPLY_CHANGES, FINISH
    }

    /**
     * Steps are pushed in reverse, leaving SEND_REVISIONS on top and FINISH at the bottom; nothing
     * refills the stack, so an instance holds steps for one exchange only.
     */
    public AndroidSyncClient() {
        SYNC_STATES.add(SyncState.FINISH);
        SYNC_STATES.add(SyncState.APPLY_CHANGES);
        SYNC_STATES.add(SyncState.RECEIVE_CHANGES);
        SYNC_STATES.add(SyncState.RECEIVE_REVISION_UUID);
        SYNC_STATES.add(SyncState.SEND_CHANGES);
        SYNC_STATES.add(SyncState.RECIEVE_GET_CHANGES);
        SYNC_STATES.add(SyncState.SEND_REVISIONS);
    }

    @Override
    protected final void bluetoothOn() {
        super.bluetoothOn();

        syncClientCallback.updateStatus(SyncCallback.Status.DISCOVERING_DEVICES);

        //find a device
        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected final void messageReceived(Object message) {
        try {
            // An empty stack makes peek throw EmptyStackException, so a message arriving after
            // FINISH ends in finish(false) through the catch.
            SyncState syncState = SYNC_STATES.peek();

            if(syncState.equals(SyncState.RECIEVE_GET_CHANGES)) {
                SYNC_STATES.pop();
                // A null message fails in toString and ends the sync as failed, whereas
                // RECEIVE_REVISION_UUID accepts null as no new revision.
                commonRevision = UUID.fromString(message.toString());
            } else if(syncState.equals(SyncState.RECEIVE_REVISION_UUID)) {
                SYNC_STATES.pop();
                newRevision = message != null ? UUID.fromString(message.toString()) : null;
            } else if(syncState.equals(SyncState.RECEIVE_CHANGES)) {
                SYNC_STATES.pop();
                receiveChanges(message);
            }

            // Runs even when no receive step matched, so any send steps waiting on top of the
            // stack proceed.
            performAction();
        } catch (Exception ex) {
            LOG.error(AndroidSyncClient.class, "Failed to receive message: ", ex);
            finish(false);
        }
    }

    private final class ConnectThread extends Thread {
        private BluetoothConnector bluetoothConnector;

        public ConnectThread(BluetoothDevice bluetoothDevice) {
            bluetoothConnector = new BluetoothConnector(bluetoothDevice, bluetoothAdapter, Arrays.asList(MY_UUID));
        }

        @Override
        public final void run() {
            // An ongoing discovery scan slows Bluetooth connections on Android, so it is stopped
            // before connecting.
            bluetoothAdapter.cancelDiscovery();

            try {
                BluetoothConnector.BluetoothSocketWrapper sock = bluetoothConnector.connect();

                syncClientCallback.updateStatus(SyncCallback.Status.CONNECTING);

                manageConnectedSocket(sock);
                // Begins the exchange by sending the local revisions, since SEND_REVISIONS is the
                // first step on the stack.
                performAction();
            } catch (Exception e) {
                LOG.error(AndroidSyncClient.class, "Failed to connect socket: ", e);
                finish(false);
            }
        }
    }

    private void performAction() {
        try {
            SyncState syncState = SYNC_STATES.peek();

            if (syncState.equals(SyncState.SEND_REVISIONS)) {
                SYNC_STATES.pop();

                Set<Revision> revisions = syncClientCallback.getRevisions();

                // With null or no revisions nothing is sent, yet the step is still popped and the
                // client goes on to wait for the common revision.
                if (revisions != null && revisions.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (Revision revision : revisions) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("revision", revision.revision.toString());
                        // org.json's put with a null value omits the key, so a revision with no
                        // parent is sent without parent_revision.
                        jsonObject.put("parent_revision", revision.parent_revision != null ? revision.parent_revision.toString() : null);
                        jsonArray.put(jsonObject);
                    }
                    connectedThread.send(null, jsonArray.toString());
                }
            } else if (syncState.equals(SyncState.SEND_CHANGES)) {
                SYNC_STATES.pop();

                File changeFile = syncClientCallback.getChangeFile(commonRevision);

                sendChanges(changeFile);
            } else if (syncState.equals(SyncState.FINISH)) {
                SYNC_STATES.pop();

                finish(true);
            } else if (syncState.equals(SyncState.APPLY_CHANGES)) {
                SYNC_STATES.pop();

                applyChanges();
            }

            // Keeps running consecutive steps until a receive step is on top: after
            // RECEIVE_CHANGES is popped, APPLY_CHANGES runs, the recursion reaches FINISH, and the
            // empty stack stops it. A receive step matches no branch, so it stays on top, equals
            // syncState and ends the chain.
            if (SYNC_STATES.size() > 0 && !syncState.equals(SYNC_STATES.peek()))
                performAction();
        } catch (Exception ex) {
            LOG.error(AndroidSyncClient.class, "Failed to performAction: ", ex);
            finish(false);
        }
    }
}
