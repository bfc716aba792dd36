/*
 * Plays short sounds through one shared SoundPool. cacheSoundFile copies each sound resource on a
 * background handler thread into a "sounds" directory beside the resource path, and playSound
 * later loads it from there by its relative path. The first play of a path starts an asynchronous
 * load and records its options, onLoadComplete then plays it, and later plays reuse the cached
 * sample id. Three maps link path to sample id, sample id to options awaiting load, and stream id
 * to the request that started it; release clears them all.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import app.util.EngineUtils;
import app.util.HandlerThreadHolder;
import app.util.EngineLog;

import com.zennevo.uiengine.resourceloader.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class SoundManager implements SoundPool.OnLoadCompleteListener {

	public static class SoundOptions {
		public String path;
		public boolean loop;
		public float volume;
		public boolean exclusive;
		public boolean stop;
		
		/**
		 * stop marks a request that ends the stream already playing this path instead of starting
		 * a new one.
		 */
		public SoundOptions(String path, boolean exclusive, boolean loop, float volume, boolean stop) {
			this(exclusive, loop, volume);
			this.path = path;
			this.stop = stop;
		}

		/**
		 * Leaves path null and stop false, so such a request always starts playback.
		 */
		public SoundOptions(boolean exclusive, boolean loop, float volume) {
			this.loop = loop;
			this.exclusive = exclusive;
			// clamp the volume to [0, 1]
			if (volume < 0) {
				volume = 0;
			} else if (volume > 1) {
				volume = 1;
			}
			this.volume = volume;
		}
	}
	
	private static SoundManager instance;
	/**
	 * Stream id from SoundPool.play, mapped to the request that started it; used to stop streams
	 * by path or all at once.
	 */
	private SparseArray<SoundOptions> playingStreams = new SparseArray<SoundOptions>();
	/**
	 * Sample id mapped to the options to play with once its asynchronous load completes.
	 */
	private SparseArray<SoundOptions> loadingOptions = new SparseArray<SoundOptions>();
	/**
	 * Relative sound path mapped to its SoundPool sample id; the entry is dropped when loading
	 * fails, so the next play retries.
	 */
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	private AudioManager audioManager;
	private boolean initialized;

	public SoundManager(Context context, ResourceManager resourceManager) {
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		SoundManager.resourceManager = resourceManager;
	}

	private static String soundDir;
	private SoundPool soundPool;
	private static ResourceManager resourceManager;
	/**
	 * After this, the next cacheSoundFile derives the directory again and empties it.
	 */
	public static void resetSoundDir() {
		soundDir = null;
	}
	
	/**
	 * Only regular files are deleted; directories, f included, stay in place but end up empty.
	 */
	private static void deleteRecursively(File f) {
		if (null == f) {
			return;
		}
		if(f.exists()) {
			if (f.isDirectory()) {
				if (f.listFiles() != null){
					if (f.listFiles().length > 0) {
					    for (File child: f.listFiles()) {
					        deleteRecursively(child);
					    }
					}
				}
			} else {
				f.delete();
			}
		}
	}
	
	/**
	 * The instance is built once with the first caller's context, but every call replaces the
	 * static resourceManager, so later copies use the latest one.
	 */
	public static synchronized SoundManager getInstance(Context context, ResourceManager resourceManager) {
		if (instance == null) {
			instance = new SoundManager(context, resourceManager);
		}
		SoundManager.resourceManager = resourceManager;
		EngineLog.debug("SoundManager", "getInstance() " + resourceManager.getPath());
		return instance;
	}
	
	private synchronized void initSoundPool() {
		if (initialized) {
			return;
		}
		try {
			// Set before building, so a failed build is not retried and soundPool stays null until
			// release.
			initialized = true;
			final int MAX_SIMULTANEOUS_STREAMS = 10;
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(MAX_SIMULTANEOUS_STREAMS);
			soundPool = builder.build();
			
			soundPool.setOnLoadCompleteListener(this);
		} catch (Exception e) {
			EngineLog.errorWithThrowable("SoundManager", "init() ", e);
		}
	}
	
	/**
	 * Keeps everything up to and including the last slash and appends "sounds":
	 * "/data/res/theme.xml" gives "/data/res/sounds", and a path with no slash gives just
	 * "sounds".
	 */
	private void initSoundDir(String resPath) {
		if (soundDir == null) {
			soundDir = resPath.substring(0, resPath.lastIndexOf("/") + 1) + "sounds";
		}
	}
	
	private int findStreamId(String path) {
		for (int i = 0, count = playingStreams.size(); i < count; ++i) {
			if (path.equals(playingStreams.valueAt(i).path)) {
				return playingStreams.keyAt(i);
			}
		}
		return -1;
	}
	
	private void playSoundImpl(int soundId, SoundOptions options) {
		synchronized (this) {
			if (soundPool == null) {
				return;
			}
			try {
				// A non-exclusive request first stops and forgets every tracked stream, so only
				// exclusive requests can overlap other sounds.
				if (!options.exclusive && playingStreams.size() != 0) {
					for (int i = 0; i < playingStreams.size(); i++) {
						soundPool.stop(playingStreams.keyAt(i));
					}
					playingStreams.clear();
				}
				// A stop request never starts playback; it ends at most one stream, the first one
				// found for its path.
				if (options.stop) {
					int streamId = findStreamId(options.path);
					if (streamId != -1) {
						soundPool.stop(streamId);
						playingStreams.remove(streamId);
					}
				} else {
					// -1 loops until the stream is stopped, 0 plays once; rate 1 is normal speed.
					int loop = options.loop ? -1 : 0;
					final int priority = 1, rate = 1;
					float vol = options.volume;
					int streamId = soundPool.play(soundId, vol, vol, priority, loop, rate);
					// One-shot streams are recorded too, so they stay in the map after they finish
					// until a non-exclusive request or release clears it.
					playingStreams.put(streamId, options);
				}
			} catch (Exception e) {
				EngineLog.errorWithThrowable("SoundManager", "playSoundImp() ", e);
			}
		}
	}
	
	public boolean isRingerNormal() {
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}
	
	/**
	 * The copy runs later on the shared handler thread, so a play issued right after this call may
	 * find the file not yet written.
	 */
	public void cacheSoundFile(final String soundFile) {
		if (soundFile != null) {
			Handler handler = HandlerThreadHolder.getHandler();
			handler.post(new Runnable() {

				@Override
				public void run() {
						try {
							// The first copy since startup or resetSoundDir creates the directory,
							// or empties one that already exists.
							if (soundDir == null) {
								initSoundDir(resourceManager.getPath());
								File f = new File(soundDir);
								if(!f.exists()) {
									f.mkdir();
									EngineLog.debug("SoundManager", "run: mkdir " + soundDir);
								} else {
									deleteRecursively(f);
									EngineLog.debug("SoundManager", "run: delete " + soundDir);
								}
							}
							InputStream inputStream = resourceManager.getInputStream(soundFile);
							EngineLog.debug("SoundManager", "run: loadAudioFile getInputStream soundName " + soundFile);
							if (inputStream != null) {
								// File.mkdir makes one level at a time, so each folder is made in
								// turn: "ui/click/a.ogg" makes soundDir/ui, then
								// soundDir/ui/click, and the file is written there.
								if (soundFile.contains("/")) {
									int indexOf = soundFile.indexOf("/");
									String parentPath = soundFile.substring(0, indexOf);
									String dirPath = soundDir + "/" + parentPath;
									File file1 = new File(dirPath);
									if (!file1.exists()) {
										file1.mkdir();
									}
									String subString = soundFile.substring(indexOf + 1);
									while (subString.contains("/")) {
										String chilrenPath = subString.substring(0, subString.indexOf("/"));
										dirPath = dirPath + "/" + chilrenPath;
										File fileChild = new File(dirPath);
										if (!fileChild.exists()) {
											fileChild.mkdir();
										}
										subString = subString.substring(subString.indexOf("/") + 1);
									}
								}
								String filePath = soundDir + "/" + soundFile;
								EngineLog.debug("SoundManager", "run: fos start " + filePath);
								FileOutputStream fos = null;
								try {
									fos = new FileOutputStream(filePath);
									byte[] buf = new byte[4096];
									int len;
									while ((len = inputStream.read(buf)) > 0) {
										fos.write(buf, 0, len); 
									}
									fos.flush();
									EngineLog.info("SoundManager",  filePath + "loadAudioFile success! file exist " + EngineUtils.isFileExist(filePath));
								} catch (Exception e) {
								    EngineLog.error("SoundManager", "loadAudioFile fail!, " + e.toString());
								} finally {
									try {
										inputStream.close();
										if (fos != null) {
											fos.close();
										}
									} catch (Exception e) {
										EngineLog.errorWithThrowable("SoundManager", "loadAudioFile close ", e);
									}
								}
							}
						} catch(Throwable throwable){
							// Anything thrown during the copy, checked or not, is rethrown out of
							// run on the handler thread.
							throw sneakyThrow(throwable);
						}
				}

				// rethrows the original throwable unchanged, checked or not
				@SuppressWarnings("unchecked")
				private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
					throw (T) thrown;
				}
			});
		}
	}
	
	/**
	 * Plays the sound at a path relative to soundDir, and builds the pool on first use.
	 */
	public synchronized void playSound(String path, SoundOptions options) {
		// A non-empty path is skipped unless the ringer is in normal mode.
		if (!(TextUtils.isEmpty(path) || isRingerNormal())) {
			return;
		}
		if (!initialized) {
			initSoundPool();
		}
		try {
			// Also skipped when the pool failed to build, and while the audio mode is not normal,
			// for example during a call.
			if (soundPool == null || audioManager == null ||
					(audioManager != null && audioManager.getMode() != AudioManager.MODE_NORMAL)) {
				return;
			}
			Integer soundId = soundIds.get(path);
			// A missing or zero id counts as not loaded; the load is asynchronous, and playback
			// happens in onLoadComplete with the options stored here.
			if (soundId == null || soundId == 0) {
				// onLoadComplete falls back to this when a sample id has no entry in
				// loadingOptions.
				pendingOptions = options;
				soundId = soundPool.load(soundDir + "/" + path, 1);
				soundIds.put(path, soundId);
				EngineLog.info("SoundManager", "playSound soundId = " + soundId + ", " + path);
				loadingOptions.put(soundId, options);
			} else {
				playSoundImpl(soundId, options);
			}
		} catch (Exception e) {
			// Dropping the id lets a later call try the load again.
			EngineLog.error("SoundManager", "fail to load sound " + path);
			soundIds.remove(path);
		}
	}
	
	private SoundOptions pendingOptions;
	/**
	 * Only looping streams are stopped explicitly. Clearing instance and initialized makes the
	 * next getInstance and play build everything anew.
	 */
	public synchronized void release() {
		if (initialized) {
			if (soundPool != null) {
				try {
					for (int i = 0, count = playingStreams.size(); i < count; ++i) {
						SoundOptions options = playingStreams.valueAt(i);
						if (options.loop) {
							soundPool.stop(playingStreams.keyAt(i));
						}
					}
					loadingOptions.clear();
					playingStreams.clear();
					soundIds.clear();
					soundPool.setOnLoadCompleteListener(null);
					soundPool.release();
					soundPool = null;
					instance = null;
				} catch (Exception e) {
					EngineLog.errorWithThrowable("SoundManager", "release() ", e);
				}
			}
			// Cleared even when building the pool had failed, so the next play tries to build it
			// again.
			initialized = false;
		}
	}
	
	/**
	 * SoundPool.OnLoadCompleteListener
	 * @see android.media.SoundPool.OnLoadCompleteListener#onLoadComplete(android.media.SoundPool, int, int)
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
		EngineLog.info("SoundManager", "onLoadComplete status = " + status + ", sampleId = " + soundId);
		// A non-zero status is a failed load, so the path mapped to this sample id is forgotten
		// and the next playSound reloads it.
		if (status != 0) {
			for (Iterator<String> it = soundIds.keySet().iterator(); it.hasNext();) {
				String soundFile = it.next();
				if (soundIds.get(soundFile).intValue() == soundId) {
					soundIds.remove(soundFile);
					break;
				}
			}
		} else {
			// When no options were recorded for this id, the options of the latest load request
			// are used instead.
			SoundOptions options = loadingOptions.get(soundId);
			if (options == null) {
				options = pendingOptions;
			}
			if (options != null) {
				playSoundImpl(soundId, options);
			}
		}
		// The pending entry is dropped whether the load succeeded or failed.
		loadingOptions.remove(soundId);
	}
	

}
