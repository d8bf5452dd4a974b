/*
 * Tests ScoreStore's record-store helpers: saving under a store name replaces the earlier value,
 * and each typed reader decodes what its matching saver wrote. A second test checks that stores
 * exist until deleted, that loading an unused store creates it and returns null, and that readers
 * map null input to defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ScoreStore on MicroEmulator's record store: each save replaces the store's one value.
 */
public class ScoreStoreTest
{
	@Test
	public void eachSaveReplacesTheValueThatLoadAndReadGiveBack() throws Exception
	{
		// Gets the MIDlet before any store call; the returned value is not needed.
		Phone.midlet();
		ScoreStore.saveBytes(new byte[] {1, 2, 3}, "test.bytes");
		// The second array is shorter, so an appending save would not load back exactly {4, 5}.
		ScoreStore.saveBytes(new byte[] {4, 5}, "test.bytes");
		assertArrayEquals(new byte[] {4, 5}, ScoreStore.loadBytes("test.bytes"));

		ScoreStore.saveInt(7, "test.int");
		ScoreStore.saveInt(-42, "test.int");
		assertEquals(-42, ScoreStore.readInt(ScoreStore.loadBytes("test.int")));

		// 2^40 needs more than 32 bits, so a long cut to an int would read back 0.
		ScoreStore.saveLong(1L << 40, "test.long");
		assertEquals(1L << 40, ScoreStore.readLong(ScoreStore.loadBytes("test.long")));

		ScoreStore.saveString("first", "test.string");
		ScoreStore.saveString("Arthur", "test.string");
		assertEquals("Arthur", ScoreStore.readString(ScoreStore.loadBytes("test.string")));

		ScoreStore.saveBoolean(true, "test.boolean");
		assertTrue(ScoreStore.readBoolean(ScoreStore.loadBytes("test.boolean")));
		ScoreStore.saveBoolean(false, "test.boolean");
		assertFalse(ScoreStore.readBoolean(ScoreStore.loadBytes("test.boolean")));
	}

	@Test
	public void storesExistUntilDeletedAndAnEmptyStoreReadsAsDefaults() throws Exception
	{
		Phone.midlet();
		assertFalse(ScoreStore.storeExists("test.gone"));
		ScoreStore.saveInt(3, "test.gone");
		assertTrue(ScoreStore.storeExists("test.gone"));
		ScoreStore.deleteStore("test.gone");
		assertFalse(ScoreStore.storeExists("test.gone"));

		byte[] empty = ScoreStore.loadBytes("test.empty");
		assertNull(empty);
		assertTrue("loading creates the store", ScoreStore.storeExists("test.empty"));
		assertEquals(0, ScoreStore.readInt(empty));
		// Two bytes, fewer than an int's four, still read as 0.
		assertEquals(0, ScoreStore.readInt(new byte[] {1, 2}));
		assertEquals(0L, ScoreStore.readLong(empty));
		assertEquals("", ScoreStore.readString(empty));
		assertFalse(ScoreStore.readBoolean(empty));
	}
}
