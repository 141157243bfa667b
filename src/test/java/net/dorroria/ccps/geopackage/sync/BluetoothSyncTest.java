/*
 * Syncs two copies of one package between a sync server and a client, carrying the bytes between
 * Robolectric's shadow Bluetooth sockets by hand. The test edits a different site in each copy,
 * then starts the server on one copy and the client on the other. It finds their worker threads by
 * reflection to reach the sockets, then wires the sockets together in both directions. Once the
 * shown dialog reports success, each copy must hold both edits. The helpers poll with Host.idle,
 * so they wait for threads to start and for the sync to progress instead of assuming it.
 */
package net.dorroria.ccps.geopackage.sync;

import static net.dorroria.ccps.geopackage.GeoPackageManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/** Two copies of a package, each edited, synchronised over Robolectric's Bluetooth between a server and a client. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {

	/**
	 * Walks the class and its superclasses for a declared field with that name and returns its
	 * value. It returns null when no such field exists, which a caller cannot tell apart from a
	 * field whose value is null.
	 */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(o);
				}
			}
		}
		return null;
	}

	/**
	 * Polls up to 100 times, idling 50 ms between rounds, for a live thread of the given type.
	 * When outer is set, the thread's this$0 field, which holds its enclosing instance, must also
	 * be an instance of outer. If no thread matches, it fails with an AssertionError.
	 */
	static Thread thread(Class<?> type, Class<?> outer) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (type.isInstance(t) && (outer == null || outer.isInstance(field(t, "this$0")))) {
					return t;
				}
			}
			Host.idle(50);
		}
		throw new AssertionError(type + " not started");
	}

	/** The radio link: bytes written on one socket arrive on the other; a closed socket ends the other's stream. */
	static void wire(BluetoothSocket from, BluetoothSocket to) {
		// Bytes written to from come out of its output sink; writing them into to's input feeder
		// makes them readable on to.
		InputStream in = shadowOf(from).getOutputStreamSink();
		OutputStream out = shadowOf(to).getInputStreamFeeder();
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// Copies whatever is available at that moment. read may return fewer bytes
					// than asked for, so only that count is passed on.
					if (in.available() > 0) {
						byte[] b = new byte[in.available()];
						out.write(b, 0, in.read(b));
						out.flush();
					} else if ("CLOSED".equals(String.valueOf(field(shadowOf(from), "state")))) {
						out.close();
						return;
					} else {
						synchronized (in) {
							in.notifyAll(); // a writer waiting for room in the pipe goes on at once
						}
						Thread.sleep(1);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Runs as a daemon thread, so its endless loop does not keep the JVM alive after the test.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Takes the first layer the package lists and casts it, so the package's first layer must be
	 * the sites feature layer.
	 */
	static GeoPackageFeatureLayer layer(GeoPackage gp) {
		return (GeoPackageFeatureLayer) gp.getLayers().iterator().next();
	}

	static void edit(GeoPackageManager gpm, GeoPackage gp, String name, String kind) {
		GeoPackageFeature f = feature(gpm, layer(gp), name);
		f.setMetadataForKey(kind, "kind");
		// Writes the changed kind to the package before any sync starts.
		f.flushUpdatedData();
	}

	@Test
	public void clientAndServerExchangeAndApplyTheirChanges() throws Exception {
		SMARTProActivity activity = Host.start(null);
		File a = makePackage("a.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		assertEquals("Success", gpm.openGeoPackageFile(a.getAbsolutePath(), true, true));
		File b = new File(a.getParentFile(), "b.gpkg");
		// b is a byte copy of a, taken after a was opened, so both copies start with the same
		// rows. gpA and gpB below follow the order in which the files were opened.
		Files.copy(a.toPath(), b.toPath());
		assertEquals("Success", gpm.openGeoPackageFile(b.getAbsolutePath(), true, true));
		GeoPackage gpA = gpm.getAvailableGeoPackages().get(0);
		GeoPackage gpB = gpm.getAvailableGeoPackages().get(1);
		// Each copy changes a different site, so the two edits touch different rows.
		edit(gpm, gpA, "Well", "spring");
		edit(gpm, gpB, "Hut", "cabin");

		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// canPerformSync is checked only after the shadow adapter is enabled.
		shadowOf(adapter).setEnabled(true);
		assertTrue(gpm.canPerformSync());
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

		gpm.startSyncServer(gpB);
		// Broadcasts the connectable and discoverable scan mode, after which the server's accept
		// thread is expected to be running.
		activity.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
		Host.idle(100);
		Thread accept = thread(AndroidSyncServer.AcceptThread.class, null);
		// deviceConnected makes the accept thread's server socket hand over a connection from
		// device, and it returns the server-side socket.
		BluetoothSocket serverSocket = ((ShadowBluetoothServerSocket) shadowOf((BluetoothServerSocket) field(accept, "btServerSocket"))).deviceConnected(device);

		gpm.startSyncClient(gpA);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Filtering by enclosing instance makes only a connected thread owned by the client match.
		Thread connected = thread(SyncCommon.ConnectedThread.class, AndroidSyncClient.class);
		// The connected thread's socket field holds an object whose own socket field is the
		// Bluetooth socket.
		BluetoothSocket clientSocket = (BluetoothSocket) field(field(connected, "socket"), "socket");
		wire(clientSocket, serverSocket);
		// Both directions are wired, so each side reads what the other writes.
		wire(serverSocket, clientSocket);

		// Waits up to 100 rounds of 100 ms for the shown dialog to report success.
		for (int i = 0; i < 100 && !Host.dump(Host.shown(activity)).contains("Successful"); i++) {
			Host.idle(100);
		}
		assertTrue(Host.dump(Host.shown(activity)).contains("Synchronizing GeoPackages Successful."));
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(a)) {
			assertEquals("cabin", query(db, "SELECT kind FROM sites WHERE name = 'Hut'"));
			assertEquals("spring", query(db, "SELECT kind FROM sites WHERE name = 'Well'"));
		}
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(b)) {
			assertEquals("spring", query(db, "SELECT kind FROM sites WHERE name = 'Well'"));
			assertEquals("cabin", query(db, "SELECT kind FROM sites WHERE name = 'Hut'"));
		}
	}
}
