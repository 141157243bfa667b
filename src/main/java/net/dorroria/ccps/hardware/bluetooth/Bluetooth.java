/*
 * Runs a Bluetooth device discovery for scripts and passes the unbonded devices it finds to the
 * script function BluetoothDiscoveryComplete. Each startDiscovery call creates a new receiver and
 * registers it with the current activity for the started, found and finished broadcasts. onReceive
 * collects devices until the finished broadcast unregisters the receiver and triggers the
 * callback. An activity state listener added in the constructor clears connections on stop and
 * unregisters a still-registered receiver on destroy.
 */
package net.dorroria.ccps.hardware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.function.Functions;

public class Bluetooth extends BroadcastReceiver {

    /**
     * Keyed by string; shutdown empties it.
     */
    private Map<String, ConnectedThread> connectedDevices;
    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Recreated on each discovery-started broadcast and handed to the script when discovery
     * finishes.
     */
    private Set<BluetoothDevice> discoveredDevices;
    /**
     * The context the receiver is registered with, or null once unregistered, so onDestroy
     * unregisters only a receiver that is still registered.
     */
    private Context registeredContext;

    private ActivityStateListener activityStateListener = new ActivityStateListener() {

        @Override
        public final void onStop() {
            Bluetooth.this.shutdown();
        }

        @Override
        public final void onStart() {
            // Empty
        }
        
        @Override
        public final void onDestroy() {
            if (registeredContext != null) {
                registeredContext.unregisterReceiver(Bluetooth.this);
                registeredContext = null;
            }
        }
        
    };

    private Bluetooth() {
        connectedDevices = new HashMap<String, ConnectedThread>();
        ActivityRegistry.getCurrentInstance();
        CCPSActivity.addActivityStateListener(activityStateListener);
    }

    /**
     * Registers a new receiver for the discovery broadcasts and starts a discovery.
     */
    @ScriptCallable
    public static void startDiscovery() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        Bluetooth receiver = new Bluetooth();
        receiver.registeredContext = ActivityRegistry.getCurrentInstance();
        receiver.registeredContext.registerReceiver(receiver, filter);
        // If the adapter refuses to start, the receiver is unregistered at once and the script
        // still gets its callback, with an empty set.
        if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
            receiver.registeredContext.unregisterReceiver(receiver);
            receiver.registeredContext = null;
            Functions.callFunction("BluetoothDiscoveryComplete", new HashSet<BluetoothDevice>());
        }
    }

    public final void shutdown() {
        for (ConnectedThread ct : connectedDevices.values()) {
            
        }
        connectedDevices.clear();
    }

    //Called by Android when a Bluetooth Action occurs, such as a Device found or discovery has occurred
    //It will be unregistered once discovery ends.
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            discoveredDevices = new HashSet<BluetoothDevice>();
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            // Once unregistered here, this receiver gets no further broadcasts; a new discovery
            // needs another startDiscovery call.
            context.unregisterReceiver(this);
            registeredContext = null;
            //Once discovery has finished we call back into the script to return the
            //found device collection
            Functions.callFunction("BluetoothDiscoveryComplete", discoveredDevices);
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            BluetoothDevice theDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices that are already bonded are left out, and if the bonded set is null no
            // device is added.
            if (BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null &&
                    !BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(theDevice)) {
                discoveredDevices.add(theDevice);
            }
        }
    }
}
