/*
 * Fills three caches, lets their purge tasks trim them, then empties all of them from a Lua
 * script. The reads made before the long sleep decide which entries the purge keeps. The order of
 * puts, reads and the wait therefore matters to every assertion after it.
 */
package net.dorroria.ccps.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.Date;

import net.dorroria.ccps.ImageCacher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Memory and persistent caches: purging by their tasks, and clearAllCaches from a script. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	/**
	 * Builds a square bitmap of the given side, so a later width check tells which entry survived.
	 * For example, k0 is 10 wide because it was built with i + 10 and i = 0.
	 */
	private static ImageCacher.CachedImage image(int side) {
		return new ImageCacher.CachedImage(new AndroidBitmap(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)), null, false);
	}

	@Test
	public void purgeAndClearAll() throws Exception {
		SMARTProActivity activity = Host.start(null);
		ImageCacher images = ImageCacher.getInstance();
		images.addCachedImage("small", image(20), false);
		images.addCachedImage("medium", image(100), false);
		images.addCachedImage("big", image(300), false);
		assertEquals(100, images.getCachedImage("medium", null).getBitmap().getWidth());

		// Over its limit, a persistent cache drops the expired entries, then the least recently read
		PersistentSerializableObjectCache<ImageCacher.CachedImage> disk = new PersistentSerializableObjectCache<>("Test", 3, ImageCacher.CachedImage.class);
		// The date is 1000 ms after the epoch, long past, so the purge treats this entry as
		// expired.
		disk.put("old", image(1), new Date(1000));
		for (int i = 0; i < 5; i++) {
			disk.put("k" + i, image(i + 10));
			Thread.sleep(5);
		}
		// Reading k0 makes it the most recently read entry, so the purge drops k1 and k2 instead.
		// Six entries, minus the expired one, minus two to get down to the limit of three, leaves
		// three.
		assertEquals(10, ((ImageCacher.CachedImage) disk.get("k0")).getBitmap().getWidth());
		// Over its limit, a memory cache drops the least recently touched
		MemoryCache<String> memory = new MemoryCache<>(2, 0);
		memory.put("a", "A");
		memory.put("b", "B");
		memory.put("c", "C");
		// Touching a after c was added shows that the purge, not the put, enforces the limit. b
		// becomes the least recently touched entry and is the one dropped.
		memory.get("a");
		// Gives both caches' purge tasks time to run before the sizes are checked.
		Thread.sleep(8000);
		assertEquals(3, disk.getSize());
		assertNull(disk.get("old"));
		assertNull(disk.get("k1"));
		assertNull(disk.get("k2"));
		assertNotNull(disk.get("k0"));
		assertEquals(2, memory.getSize());
		assertNull(memory.get("b"));

		ScriptRunner.runScript(new CacheableScript("CacheManager:getInstance():clearAllCaches();"), activity, false);
		assertNull(images.getCachedImage("small", null));
		assertNull(images.getCachedImage("medium", null));
		assertNull(images.getCachedImage("big", null));
		assertEquals(0, disk.getSize());
		assertNull(disk.get("k4"));
		assertNull(memory.get("a"));
	}
}
