/*
 * Robolectric tests that call the BribeLix plug-in while a NookActivity is running, one test per
 * feature: window flag, files, assets, image slots, downloads and music. Replies to the game are
 * read back from ShadowLog under the tag "Unity", where the UnityPlayer stub logs each
 * UnitySendMessage. Static slot methods return an index into static arrays, and -1 means the load
 * failed.
 */
package com.bribelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.WindowManager;

import com.dalleria.nookapi.NookActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BribeLixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Obtained when the test object is built, before launch runs. The status-bar test expects it
	 * to act on the activity launched below, and the launcher test shows that activity becomes
	 * UnityPlayer.currentActivity.
	 */
	private final BribeLix lix = BribeLix.instance();
	private Activity activity;

	@Before
	public void launch() {
		// setup() runs create, start and resume, so the window whose flags the tests read exists.
		activity = Robolectric.buildActivity(NookActivity.class).setup().get();
	}

	@Test
	public void statusBarFlagIsSetAndCleared() {
		lix.SetStatusBarHidden(true);
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		lix.SetStatusBarHidden(false);
		assertEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void barStandsForUnderscoreInWriteReadAndExists() throws Exception {
		// The '|' in the name is stored as '_': the file is found as save_1.txt, and both
		// spellings read it back.
		String path = tmp.getRoot() + "/save|1.txt";
		assertFalse(lix.FileExists(path));
		lix.WriteTextFile(path, "level 3");
		assertTrue(lix.FileExists(tmp.getRoot() + "/save_1.txt"));
		assertEquals("level 3", lix.ReadTextFile(tmp.getRoot() + "/save_1.txt"));
		assertEquals("level 3", lix.ReadTextFile(path));
		// A non-ASCII character checks that writing and reading use one encoding, and that
		// overwriting replaces the old text.
		lix.WriteTextFile(path, "caf\u00e9");
		assertEquals("caf\u00e9", lix.ReadTextFile(path));
	}

	@Test
	public void binaryFileKeepsEveryByte() throws Exception {
		// 0, -1, 127 and -128 cover both ends of the signed byte range.
		byte[] data = {0, -1, 10, 127, -128};
		lix.WriteBinaryFile(tmp.getRoot() + "/data|bin", data);
		assertArrayEquals(data, lix.ReadBinaryFile(tmp.getRoot() + "/data|bin"));
	}

	@Test
	public void assetsAreListedAndReadOrNull() throws Exception {
		// Expected in this order, and a null folder gives null rather than throwing.
		assertArrayEquals(new String[] {"hello.txt", "image.png"}, lix.GetFilesList("data"));
		assertNull(lix.GetFilesList(null));
		assertEquals("hello asset\n", lix.ReadFile("data/hello.txt"));
		assertArrayEquals("hello asset\n".getBytes(), lix.ReadFileBytes("data/hello.txt"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/data/image.png")),
				lix.ReadFileBytes("data/image.png"));
		assertNull(lix.ReadFile("data/missing.txt"));
		assertNull(lix.ReadFileBytes("data/missing.txt"));
	}

	@Test
	public void imageFileIsUploadedOnceWithItsPackedSize() throws Exception {
		Bitmap b = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
		File f = tmp.newFile("pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A first argument of 0 loads a file path and 1 loads an asset; the last argument asks for
		// mipmaps.
		int slot = BribeLix.LoadImage(0, f.getPath(), 0);
		// Width is packed above height: (256 << 16) + 128 = 16777344. A second upload of the same
		// slot gives 0.
		assertEquals((256 << 16) + 128, BribeLix.LoadTextureIntoGL(slot, 7, 0));
		assertEquals(0, BribeLix.LoadTextureIntoGL(slot, 7, 0));
		// Already powers of two: mipmapping keeps the size.
		slot = BribeLix.LoadImage(0, f.getPath(), 1);
		assertEquals((256 << 16) + 128, BribeLix.LoadTextureIntoGL(slot, 7, 1));
	}

	@Test
	public void mipmappedImageIsStretchedToPowersOfTwoAndFlipped() {
		// data/image.png is 3x2: a red row above a blue one.
		int slot = BribeLix.LoadImage(1, "data/image.png", 1);
		Bitmap cached = BribeLix.bitmapsCache[slot];
		// Width 3 is stretched to the next power of two, 4; height 2 already is one.
		assertEquals(4, cached.getWidth());
		assertEquals(2, cached.getHeight());
		// After the flip the blue row is at y = 0 and the red row at y = 1; x = 3 is the added
		// column.
		assertEquals(Color.BLUE, cached.getPixel(0, 0));
		assertEquals(Color.RED, cached.getPixel(3, 1));
		// (4 << 16) + 2 = 262146, the stretched size rather than the file's 3x2.
		assertEquals((4 << 16) + 2, BribeLix.LoadTextureIntoGL(slot, 7, 1));
	}

	@Test
	public void missingOrUndecodableImageGivesMinusOne() {
		assertEquals(-1, BribeLix.LoadImage(0, tmp.getRoot() + "/none.png", 0));
		assertEquals(-1, BribeLix.LoadImage(1, "data/none.png", 0));
		// The text asset exists but is not an image, so it also gives -1.
		assertEquals(-1, BribeLix.LoadImage(1, "data/hello.txt", 1));
	}

	@Test
	public void downloadSendsProgressCompletionAndErrors() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/level", exchange -> {
			byte[] body = "level data".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		File f = new File(tmp.getRoot(), "level.bin");
		try {
			lix.Download("lv", url + "/level", f.getPath());
			// No context serves /missing, so the server answers 404 and this download has to
			// report an error.
			lix.Download("bad", url + "/missing", tmp.getRoot() + "/missing.bin");
			// Waiting for the pool to finish makes both downloads complete before the asserts; a
			// false result means they took longer than ten seconds.
			lix.threadPool.shutdown();
			assertTrue(lix.threadPool.awaitTermination(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
		assertEquals("level data", new String(Files.readAllBytes(f.toPath())));
		List<String> sent = unityMessages();
		// Fields are split by U+007F: the id, then two byte counts, both 10 for the 10-byte body.
		int progress = sent.indexOf("GameKit.BribeLixDownloadProgress(lv\u007f10\u007f10)");
		assertTrue(progress >= 0);
		assertTrue(sent.indexOf("GameKit.BribeLixDownloadComplete(lv)") > progress);
		assertTrue(sent.stream().anyMatch(m -> m.startsWith("GameKit.BribeLixDownloadError(bad\u007f")));
	}

	@Test
	public void musicPlaysPausesStopsAndFreesItsSlot() {
		// Every data source gets a 1000 ms duration and no preparation delay, so even a text asset
		// prepares under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int slot = BribeLix.LoadMusic(1, "data/hello.txt");
		MediaPlayer player = BribeLix.mediaPlayers[slot];
		// Volume is on a 0 to 100 scale: 50 becomes 0.5.
		BribeLix.SetVolume(slot, 50);
		BribeLix.SetLoop(slot, 1);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		assertTrue(player.isLooping());
		BribeLix.Play(slot);
		assertEquals(1, BribeLix.IsPlaying(slot));
		BribeLix.Pause(slot);
		assertEquals(0, BribeLix.IsPlaying(slot));
		BribeLix.Play(slot);
		BribeLix.Stop(slot);
		assertEquals(0, BribeLix.IsPlaying(slot));
		// Disposing frees the slot: IsPlaying then gives 0, and the next LoadMusic gets the same
		// index.
		BribeLix.Dispose(slot);
		assertEquals(0, BribeLix.IsPlaying(slot));
		assertEquals(slot, BribeLix.LoadMusic(1, "data/hello.txt"));
		BribeLix.Dispose(slot);
	}

	@Test
	public void missingMusicGivesMinusOne() {
		assertEquals(-1, BribeLix.LoadMusic(0, tmp.getRoot() + "/none.ogg"));
		assertEquals(-1, BribeLix.LoadMusic(1, "data/none.ogg"));
	}

	static List<String> unityMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
	}
}
