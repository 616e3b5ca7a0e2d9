/*
 * Tests AudioCacheMap on its own. The first test evicts past a size limit and checks the removal
 * callback and the deleted file. The second merges one map into another. The third checks that
 * unreadable or missing files change nothing. The Robolectric runner is used so the main looper
 * can be idled to run posted callbacks.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dropsTheLeastRecentlyUsedItemAndItsFilePastTheLimit() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The limit is two items. The removal listener records each dropped key with the result it
		// is given.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
		File b = new File(map.getDirectory(), "b.mp3");
		b.getParentFile().mkdirs();
		b.createNewFile();
		map.setPath("a", "a.mp3");
		map.setPath("b", b.getPath());
		// Touching "a" makes it more recent than "b". The order becomes b, then a, so adding "c"
		// as a third item must drop "b".
		map.getItem("a");

		map.setStatus("c", CacheItem.CacheState.QUEUED);

		// The removal arrives later. The loop polls up to 100 times, sleeping 20 ms each time
		// (about 2 s at most), and idles the main looper so posted callbacks run.
		for (int i = 0; i < 100 && deleted.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only b is reported, and with true, since its file exists and is removed. "a" never had a
		// real file and is kept.
		assertEquals(Arrays.asList("b true"), deleted);
		assertFalse(b.exists());
		assertTrue(map.contains("a") && map.contains("c") && !map.contains("b"));
	}

	@Test
	public void mergeTakesTheOtherItemsButKeepsASavedFile() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath("a", "a.mp3");
		map.setSaved("a", true);
		AudioCacheMap other = new AudioCacheMap(10, null);
		// The other map's "a" has progress 5 and PAUSED. The merge must take these while map keeps
		// its own saved flag and file name for "a".
		other.setProgressStatus("a", 5, CacheItem.CacheState.PAUSED);
		other.setPath("b", "b.mp3");
		other.setSaved("b", true);
		List<String> changes = new ArrayList<>();
		map.statusListener = (key, state) -> changes.add(key + " " + state);

		map.merge(other);

		CacheItem a = map.getItem("a");
		assertTrue(a.saved);
		assertEquals("a.mp3", a.fileName);
		assertEquals(CacheItem.CacheState.PAUSED, a.state);
		assertEquals(5, a.progress);
		assertEquals("b.mp3", map.getFileName("b"));
		assertTrue(map.isCached("b"));
		// The status listener fires once per merged key, in the order a then b.
		assertEquals(Arrays.asList("a PAUSED", "b NONE"), changes);
	}

	@Test
	public void fileThatDoesNotParseAddsNothing() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		File file = folder.newFile("cache.dat");
		// Two inputs: text that is not JSON, and JSON whose second item fails. Each must throw
		// IOException.
		for (String text : new String[] {"not json", "{\"items\":[{\"key\":\"a\",\"saved\":true,\"state\":\"READY\"},"
				+ "{\"key\":\"b\",\"saved\":true,\"state\":\"LOST\"}]}"}) {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));

			assertThrows(IOException.class, () -> map.read(file));
		}
		// Item "a" was valid but came before the failing "b". It must not be kept, so a read adds
		// nothing unless the whole file parses.
		assertFalse(map.contains("a"));
		assertThrows(FileNotFoundException.class, () -> map.read(new File(folder.getRoot(), "missing.dat")));
	}
}
