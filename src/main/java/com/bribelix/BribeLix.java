/*
 * Java side of a Unity plugin: Unity calls these methods to read and write files and packaged
 * assets, decode images and upload them as OpenGL textures, download files in the background, and
 * play music. Images pass through the static bitmapsCache ring: LoadImage decodes, flips and
 * stores a bitmap and returns its slot, then LoadTextureIntoGL uploads that slot and empties it,
 * so the two are called in that order with the same index. Music players live in the static
 * mediaPlayers table, addressed by the slot LoadMusic returns until Dispose frees it. Downloads
 * run on a thread pool and report back through Unity messages.
 */
package com.bribelix;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class BribeLix {

	/**
	 * Decoded bitmaps waiting for upload, shared by every instance since the array is static. A
	 * slot holds its bitmap from LoadImage until LoadTextureIntoGL clears it.
	 */
	static Bitmap[] bitmapsCache = new Bitmap[200];
	/**
	 * Next slot LoadImage fills; it wraps from 199 back to 0, so a bitmap must be uploaded before
	 * 200 more loads come round to its slot.
	 */
	static int bitmapIndex = 0;

	/**
	 * Returns a new object on each call; the static tables are shared, but each object gets its
	 * own download pool.
	 */
	public static BribeLix instance() {
		return new BribeLix();
	}

	public void SetStatusBarHidden(final boolean hidden) {
		final Activity a = UnityPlayer.currentActivity;
		// Window flags are changed on the UI thread, so the change is posted there rather than run
		// on Unity's calling thread.
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (hidden)
					a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else
					a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	public String ReadTextFile(String path) throws IOException {
		// Every file method here maps '|' to '_' the same way, so a path written by one is found
		// by the others.
		File f = new File(path.replace('|', '_'));
		char[] res = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		int i = 0;
		try {
			// read may return fewer chars than asked, so loop until the array is full. The file
			// holds fewer chars than bytes when a char takes several bytes, so the stream may end
			// first; the chars read so far are the text.
			for (; i < res.length; ) {
				int cnt = fr.read(res, i, res.length - i);
				if (cnt <= 0)
					break;
				i += cnt;
			}
		} finally {
			fr.close();
		}
		return new String(res, 0, i);
	}

	public byte[] ReadBinaryFile(String path) throws IOException {
		File f = new File(path.replace('|', '_'));
		byte[] res = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		try {
			// The fill loop of ReadTextFile, but here an early end of stream throws.
			for (int i = 0; i < res.length; ) {
				int cnt = fis.read(res, i, res.length - i);
				if (cnt <= 0)
					throw new IOException("Invalid file " + path + " size="
							+ f.length() + " read=" + i);
				i += cnt;
			}
		} finally {
			fis.close();
		}
		return res;
	}

	public void WriteTextFile(String path, String data) throws IOException {
		File f = new File(path.replace('|', '_'));
		// FileWriter replaces any existing contents and encodes with the platform's default
		// charset.
		FileWriter fw = new FileWriter(f);
		fw.write(data);
		fw.close();
	}

	public void WriteBinaryFile(String path, byte[] data) throws IOException {
		File f = new File(path.replace('|', '_'));
		BufferedOutputStream bos;
		FileOutputStream os = new FileOutputStream(f);
		bos = new BufferedOutputStream(os);
		bos.write(data);
		bos.flush();
		bos.close();
		os.close();
	}

	public boolean FileExists(String path) {
		File f = new File(path.replace('|', '_'));
		return f.exists();
	}

	public String[] GetFilesList(String path) {
		// Lists names under an asset folder, not the file system. Any failure gives null, so
		// callers handle null as well as an empty array.
		String[] ss = null;
		try {
			ss = UnityPlayer.currentActivity.getAssets().list(path);
		} catch (Exception e) {
		}
		return ss;
	}

	/**
	 * Reads from the packaged assets, not the file system. Returns null on any I/O error. The whole
	 * asset is decoded at once with the platform charset.
	 */
	public String ReadFile(String fileName) {
		byte[] b = ReadFileBytes(fileName);
		return b != null ? new String(b) : null;
	}

	/**
	 * Reads the packaged asset's bytes as they are, or null on any I/O error.
	 */
	public byte[] ReadFileBytes(String fileName) {
		AssetManager as = UnityPlayer.currentActivity.getAssets();
		byte[] b = null;
		try {
			InputStream is = as.open(fileName, AssetManager.ACCESS_BUFFER);
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] bytes = new byte[32768];
			while (true) {
				int count = is.read(bytes);
				if (count <= 0) break;
				result.write(bytes, 0, count);
			}
			is.close();
			b = result.toByteArray();
		} catch (IOException e) {
		}
		return b;
	}

	/**
	 * Rounds n up to a power of two by copying the highest set bit of n-1 into every lower bit,
	 * then adding one. For 100: 99 is 1100011, the ORs give 1111111 (127), and the result is 128;
	 * 128 stays 128 because 127 already has all low bits set. For 0, n-1 is -1, all bits stay set,
	 * and the result is 0.
	 */
	static int getNextHighestPO2(int n) {
		n -= 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		n = n | (n >> 32);
		return n + 1;
	}

	/**
	 * Decodes an image from the packaged assets (inAssets == 1) or from a file path and returns
	 * the bitmapsCache slot holding it, or -1 if it could not be opened or decoded. With
	 * hasMipMaps == 1 the image is first stretched to power-of-two sides, e.g. 300x200 becomes
	 * 512x256.
	 */
	public static int LoadImage(int inAssets, String path,
								int hasMipMaps) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap;
		if (inAssets == 1) {
			try {
				InputStream is = UnityPlayer.currentActivity.getAssets().open(path);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				return -1;
			}
		} else {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) return -1;
		}

		// scale in case of mipmaps needed!
		if (hasMipMaps == 1 && bitmap != null) {
			Bitmap p = Bitmap.createScaledBitmap(bitmap, getNextHighestPO2(bitmap
					.getWidth()), getNextHighestPO2(bitmap.getHeight()), false);
			// A size that is already a power of two gives back the same bitmap, still in use.
			if (p != bitmap)
				bitmap.recycle();
			bitmap = p;
		}

		if (bitmap != null) {
			// The copy is flipped top to bottom so its first row is the image's bottom row,
			// matching the bottom-left origin of GL texture coordinates.
			Matrix flip = new Matrix();
			flip.postScale(1f, -1f);
			int index;
			// Only taking the slot is locked, so two threads loading at once get different slots;
			// the write into the slot happens outside the lock.
			synchronized (bitmapsCache) {
				index = bitmapIndex;
				bitmapIndex = (bitmapIndex + 1) % bitmapsCache.length;
			}
			bitmapsCache[index] = Bitmap.createBitmap(bitmap, 0, 0, bitmap
					.getWidth(), bitmap.getHeight(), flip, true);
			// The flipped copy is a new bitmap, so the source is recycled here and only the copy
			// stays in the cache.
			bitmap.recycle();
			return index;
		} else {
			return -1;
		}
	}

	/**
	 * Uploads the bitmap in slot index to texture glTextureId and returns its size packed as
	 * (width << 16) + height, e.g. 256x128 gives 256*65536 + 128 = 16777344, unpacked as s >> 16
	 * and s & 0xFFFF. Returns 0 for an index out of range or an empty slot. GL calls act on the
	 * context current on the calling thread, so this runs where Unity's GL context is current.
	 */
	public static int LoadTextureIntoGL(int index, int glTextureId,
										int hasMipMaps) {
		if ((index >= 0) && (index < bitmapsCache.length)) {
			Bitmap b = bitmapsCache[index];
			if (b == null) return 0;
			int s = ((b.getWidth()) << 16) + (b.getHeight());
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureId);
			if (hasMipMaps == 0) {
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			} else {
				// Mipmap path: trilinear minification over the levels glGenerateMipmap builds
				// after the upload; GLES 2.0 needs power-of-two sides for mipmaps, hence
				// LoadImage's scaling under the same flag.
				GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				// mip map options!
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_TRUE);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
			// The slot is single use: the bitmap is recycled and the slot emptied, so a second
			// upload of the same index returns 0.
			b.recycle();
			bitmapsCache[index] = null;
			return s;
		}
		return 0;
	}

	/**
	 * Created on the first Download and kept for later ones; a cached pool adds a thread per
	 * concurrent download and reuses idle ones.
	 */
	ThreadPoolExecutor threadPool = null;

	/**
	 * Starts copying urlString to the file at path in the background and returns at once.
	 * Progress, completion and errors arrive as messages to the Unity object GameKit, tagged with
	 * key so the receiver can tell downloads apart.
	 */
	public void Download(final String key, final String urlString, final String path) {
		if (threadPool == null)
			threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		class Downloader implements Runnable {

			String key;
			String urlString;
			String path;

			public Downloader(String key, String urlString, String path) {
				this.key = key;
				this.urlString = urlString;
				this.path = path;
			}

			public void run() {
				try {
					URL url = new URL(this.urlString);
					URLConnection urlConnection = url.openConnection();
					urlConnection.connect();
					FileOutputStream fileOutput = new FileOutputStream(new File(this.path));
					InputStream inputStream = new BufferedInputStream(url.openStream());
					// getContentLength gives -1 when the server sends no length, and that -1 is
					// passed on as the total.
					int totalLength = urlConnection.getContentLength();
					byte[] buffer = new byte[8192];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						// One message per chunk with fields key, chunk size and total, split by
						// the DEL character; the size is this chunk's only, so the receiver adds
						// them up to get bytes so far.
						UnityPlayer.UnitySendMessage("GameKit", "BribeLixDownloadProgress", key + '\u007f'
								+ String.valueOf(bufferLength) + '\u007f' + String.valueOf(totalLength));
					}
					inputStream.close();
					fileOutput.flush();
					fileOutput.close();
					// Sent only after the file is flushed and closed, so the file is complete when
					// Unity handles this message.
					UnityPlayer.UnitySendMessage("GameKit", "BribeLixDownloadComplete", this.key);
				} catch (Exception e) {
					// Any failure, including a bad URL or file path, sends key, DEL, then the full
					// stack trace text.
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					UnityPlayer.UnitySendMessage("GameKit", "BribeLixDownloadError",
							key + '\u007f' + sw.toString());
				}
			}
		}

		threadPool.submit(new Downloader(key, urlString, path));
	}

	// ===========================================================
	// Music API
	// ===========================================================

	static MediaPlayer[] mediaPlayers = new MediaPlayer[100];

	/**
	 * Takes the first empty slot in mediaPlayers, so slots freed by Dispose are reused; with all
	 * 100 in use it returns -1 without creating a player. prepare runs synchronously, so this
	 * blocks until the source is ready, and the slot is filled only after it succeeds.
	 */
	public static int LoadMusic(int inAssets, String path) {
		MediaPlayer p = null;
		try {
			int index = -1;
			for (int i = 0; i < mediaPlayers.length; i++) {
				if (mediaPlayers[i] == null) {
					index = i;
					break;
				}
			}
			if (index < 0)
				return -1;
			p = new MediaPlayer();
			p.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (inAssets == 1) {
				AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
				// openFd needs the asset stored uncompressed in the package; otherwise it throws
				// and LoadMusic returns -1.
				AssetFileDescriptor afd = assetManager.openFd(path);
				p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				afd.close();
			} else {
				FileInputStream fi = new FileInputStream(path);
				p.setDataSource(fi.getFD());
				fi.close();
			}
			p.prepare();
			mediaPlayers[index] = p;
			return index;
		} catch (Exception e) {
			// A player that failed to load is released, not left holding its resources.
			if (p != null)
				p.release();
		}
		return -1;
	}

	/**
	 * player must be 0 to 99, as each method below indexes the table directly; an empty slot is
	 * ignored. volume is a percentage: 50 gives 0.5 on both channels.
	 */
	public static void SetVolume(int player, int volume) {
		if (mediaPlayers[player] != null) {
			float f = volume / 100.0f;
			mediaPlayers[player].setVolume(f, f);
		}
	}

	public static void SetLoop(int player, int loop) {
		if (mediaPlayers[player] != null)
			mediaPlayers[player].setLooping(loop == 1);
	}

	public static void Play(int player) {
		if (mediaPlayers[player] != null)
			mediaPlayers[player].start();
	}

	public static void Stop(int player) {
		if (mediaPlayers[player] != null)
			mediaPlayers[player].stop();
	}

	public static void Pause(int player) {
		if (mediaPlayers[player] != null)
			mediaPlayers[player].pause();
	}

	/**
	 * Returns 1 or 0 rather than a boolean; an empty slot counts as not playing.
	 */
	public static int IsPlaying(int player) {
		return (mediaPlayers[player] != null && mediaPlayers[player]
				.isPlaying()) ? 1 : 0;
	}

	/**
	 * Frees the player and empties the slot, so LoadMusic can hand the same index to a new player;
	 * later calls with this index do nothing.
	 */
	public static void Dispose(int player) {
		if (mediaPlayers[player] != null) {
			mediaPlayers[player].release();
			mediaPlayers[player] = null;
		}
	}

}
