/*
 * Static helpers for sound, mix and group records. They find audio in bundled assets or in the
 * app's data and files directories, read the first four bytes to tell the audio format, and wrap
 * the stream in the matching reader to build an AudioThread. A second set answers yes/no questions
 * (stock, market, recording, editable, deletable, missing, corrupt) from flags, stored data keys
 * and file checks. A third set builds photos and thumbnails: it tries disk caches first, then
 * bundled assets, then a grid composed from member sounds, then default artwork, and saves newly
 * made bitmaps for reuse. Mix editing helpers rewrite a mix's derived fields and save it through
 * the asynchronous database.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.audio.AudioThread;
import com.zenvira.whitenoise.library.audio.CAFStream;
import com.zenvira.whitenoise.library.audio.PartialStream;
import com.zenvira.whitenoise.library.audio.RAFStream;
import com.zenvira.whitenoise.library.audio.TMBufferedInputStream;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.library.localization.Localization;

import com.zenvira.whitenoise.pro.R;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import colors.ColorExtractor;

public class SoundInfoUtils {

	private static final String LOG_TAG = "SoundInfoUtils";

	public SoundInfoUtils() {
	}

	/**
	 * Builds an unsaved SoundInfo for a new user sound. The filename is the uid with a leading
	 * dot, so uid "ab12" gives ".ab12". That dotted form already counts as hidden, so
	 * findAudioFileInDirectory has no second hidden variant to try for it.
	 */
	public static SoundInfo createNewSoundInfo(Context context, String recordingVersion) {

		String uid = Utils.genUUID();
		String filename = "." + uid;

		SoundInfo info = new SoundInfo();
		info.uid = uid;
		info.filename = filename;
		info.created = DBUtils.getNowSqlDateString();

		info.setData("uid", uid);
		info.setData("filename", filename);

		info.setData("deviceid", Utils.getDeviceId(context));
		
		
		String language = Utils.getCurrentLanguageId();
		// Language and source are written only when non-empty, so anyone reading these keys must
		// supply a default.
		if(!language.isEmpty()) info.setData("language", language);
		if(recordingVersion != null && !recordingVersion.isEmpty()) info.setData("source", recordingVersion);

		return info;
	}

	/**
	 * Sorts in place by title. The identity check returns 0 when an element is compared with
	 * itself. A null list is ignored.
	 */
	public static void sortSounds(List<SoundInfo> sounds) {

		if(sounds == null) return;

		Collections.sort(sounds, (info1, info2) -> info1 == info2 ? 0 : info1.title().compareTo(info2.title()));

	}

	/**
	 * Closes the descriptor if present and logs any error instead of throwing, so it can be used
	 * in cleanup paths.
	 */
	public static void closeAssetFd(AssetFileDescriptor fd) {
		if(fd != null) {
			try {
				fd.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to close asset file descriptor: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns null instead of throwing when the asset is absent or cannot be opened as a
	 * descriptor. The caller must close a non-null result.
	 */
	public static AssetFileDescriptor openAssetFd(Context context, String path) {
		try {
			return context.getAssets().openFd(path);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to open asset at path: " + path + "\n" + e.getMessage());
		}
		return null;
	}

	/**
	 * Any error is swallowed and null returned. The caller owns the returned stream and must close
	 * it.
	 */
	public static InputStream openAsset(Context context, String path) {
		try {
			return context.getAssets().open(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks that an asset exists by opening it and closing it at once. Returns true only when the
	 * open succeeded.
	 */
	private static boolean tryOpenAsset(Context context, String path) {
		try {
			InputStream stream = openAsset(context, path);
			if(stream != null) {
				stream.close();
				return true;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to open asset: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Builds an AudioThread that is ready to start. The code from getAudioType picks how the raw
	 * stream is wrapped: 1 skips a fixed header, 0 is parsed as CAF, 2 is parsed as a data file
	 * holding sound headers, and 3 aborts. Any failure closes the stream and rethrows the original
	 * exception unchanged, checked or not.
	 */
	public static AudioThread createAudioThread(Context context, SoundInfo info, int id) {

		InputStream stream = null;
		try {

			// getAudioType opens and closes its own stream, so the stream used for playback below
			// is a second, fresh one starting at byte zero.
			int audioType = getAudioType(context, info);
			// Code 3 means the first bytes matched no known tag or the audio could not be opened.
			if(audioType == 3) throw new Exception("Failed to get audio type");
			
			stream = createFileStream(context, info);
			if(stream == null) throw new Exception("Failed to get audio stream");
			
			int samplesPerSecond = WhiteNoiseDefs.Sound.SAMPLE_RATE;
			// The byte count from available() is used as the total length; the branches below
			// narrow it to the audio payload.
			int length = stream.available();
			double duration = 0;

			if(audioType == 1) {
				// The first 44 bytes, the canonical RIFF/WAVE header size, are skipped. For
				// example, an 88,244-byte file leaves 88,200 bytes of samples.
				length = length - 44;
				stream = new PartialStream(stream, 44, length);
			} else if (audioType == 0) {
				CAFStream cafStream = new CAFStream(stream);
				stream = cafStream;
				// The CAF reader supplies its own sample rate, which replaces the default from
				// WhiteNoiseDefs.
				samplesPerSecond = cafStream.SamplesPerSec;
			} else if (audioType == 2) {
				
				// Only sound index 0 of the container is played here. Its header supplies the
				// rate, payload size and duration.
				WhiteNoiseData data = new WhiteNoiseData(context, stream);
				WhiteNoiseData.WNDSoundHeader sound = data.getSound(0);
				
				samplesPerSecond = sound.rate;
				length = sound.soundSize;
				duration = data.getDuration(0);
				
				// Format 2 is decoded through the CAF reader using the header. Format 1 is read as
				// a raw slice at the header's offset and data size. Any other value aborts.
				if( sound.format == 2) {
					
					stream = new CAFStream(sound, stream);
					
				} else if (sound.format == 1) {
					
					stream = new PartialStream(stream, sound.offset, sound.dataSize);
					
				} else {
					Log.e(LOG_TAG, "Attempted to play unknown format: " + sound.format);
					throw new Exception("Unknown audio format");
				}
		
				
			}
			
			// duration stays 0 for codes 0 and 1; only code 2 sets it here.
			AudioThread audioThread = new AudioThread(info, id, samplesPerSecond);
			int bufferSize = audioThread.getBufferSize();
			
			audioThread.setLength(length);
			audioThread.setDuration(duration);
			
			// The read buffer is four times the size of the thread's own buffer.
			TMBufferedInputStream bufferedStream = new TMBufferedInputStream(stream, bufferSize * 4);
			
			int priority = audioThread.getPriority();
			// The playback thread is raised to maximum priority before it is returned. The old
			// priority is only logged.
			audioThread.setPriority(Thread.MAX_PRIORITY);
			audioThread.setInput(bufferedStream);
			
			Log.d(LOG_TAG, "AudioThread priority changed from: " + priority + " to: " + Thread.MAX_PRIORITY);

			return audioThread;

		} catch (Throwable e) {
			// Closes the stream built so far before passing the failure on.
			Utils.tryCloseHandle(stream);
			throw rethrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased at runtime, so the original throwable is thrown as-is.
		// At the call site T is inferred as RuntimeException, and the extra throw there only tells
		// the compiler that the branch ends.
		throw (T) thrown;
	}

	/**
	 * Opens a sound's audio from assets when its filename resolves under the asset folders,
	 * otherwise from a local file found by findAudioFileWithName. Errors are logged and give null.
	 */
	public static InputStream createFileStream(Context context, SoundInfo info) {
		InputStream input = null;
		try {
			if(isAsset(context, info.filename)) {
				String path = findAssetSoundPath(context, info);
				input = context.getAssets().open(path);
			} else {
				// If no local file exists, the path is null and the path overload returns null
				// without logging.
				input = createFileStream(findAudioFileWithName(context, info.filename));
			}
		} catch (Exception e) {
			Log.exception(LOG_TAG, "Failed to open audio stream for: " + info.name, e);
		}
		return input;
	}

	/**
	 * Wraps a read-only RandomAccessFile as an InputStream. A null or empty path gives null. The
	 * caller owns the stream.
	 */
	public static InputStream createFileStream(String path) {
		InputStream input = null;
		try {
			if(path != null && path.length() != 0) {
				RandomAccessFile file = new RandomAccessFile(path, "r");
				input = new RAFStream(file);
			}
		} catch (Exception e) {
			Log.exception(LOG_TAG, "Failed to open audio stream for: " + path, e);
		}
		return input;
	}

	/**
	 * Creates and saves a new mix (type 1) with a fresh uid, a dot-prefixed filename and color 0.
	 * getTintColorForScene treats color 0 as unset and derives a color from the picture.
	 * save(null) runs before serialize fills the data field.
	 */
	public static SoundScene createMix() {
		
		SoundScene mix = new SoundScene();
		mix.type = 1;
		
		mix.uid = Utils.genUUID();
		mix.name = createMixName(mix);
		mix.filename = "." + mix.uid;
		mix.color = 0;	
		mix.created = DBUtils.getNowSqlDateString();
		mix.updated = DBUtils.getNowSqlDateString();
		mix.save(null);
		mix.data = mix.serialize();
		
		return mix;
		
	}
	
	/**
	 * Joins the labels of the mix's unique sounds with ", ", e.g. "Rain, Thunder". A loaded mix
	 * uses its in-memory list; otherwise the database is queried. A mix with no sounds gives "".
	 */
	public static String createMixName(SoundScene mix) {
		
		if(mix == null) return "";
		
		List<SoundInfo> sounds;
		if(mix.isLoaded()) {
			sounds = mix.uniqueSounds();
		} else {
			sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(mix);
		}
		
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < sounds.size(); i++) {
			SoundInfo sound = sounds.get(i);
			String label = sound.label();
			
			if(builder.length() > 0) builder.append(", ");
			builder.append(label);
		}
		
		return builder.toString();
	}
	
	/**
	 * Puts the localized "Mix of" in front of the joined labels, e.g. "Mix of Rain, Thunder".
	 */
	public static String createMixDescription(SoundScene mix) {
		String retVal = Localization.str("mix_of", "Mix of");
		retVal += " " + SoundInfoUtils.createMixName(mix);
		return retVal;
	}
	
	/**
	 * Names a group from at most five member titles plus a count of the rest. Seven members give
	 * "A, B, C, D, E and 2 more". An empty group gets a fixed localized label, worded as a
	 * playlist for type 3.
	 */
	public static String createGroupName(SceneGroup group) {
		if(group == null) return "";
		
		if(group.size() == 0) {
			if(group.type == 3) {
				return Localization.str("empty_playlist", "Empty Playlist"); 
			}
			return Localization.str("empty_group", "Empty Group");
		}
		
		StringBuilder builder = new StringBuilder();
		
		int totalCount = group.size();
		int previewCount = Math.min(totalCount, 5);
		
		for(int i = 0; i < previewCount; i++) {
			WNSoundsData sound = group.get(i);
			
			if(i > 0) builder.append(", ");
			builder.append(sound.title());
		}
		
		int extras = totalCount - previewCount;
		if(extras > 0) {
			builder.append(" ");
			builder.append(Localization.str("and", "and"));
			builder.append(" ");
			builder.append(extras);
			builder.append(" ");
			builder.append(Localization.str("more", "more"));
		}
		
		return builder.toString();
	}
	
	/**
	 * Same five-item preview as createGroupName, with a "Playlist of" or "Group of" prefix. Member
	 * mixes appear as the localized "Custom Mix" instead of their names.
	 */
	public static String createGroupDescription(SceneGroup group) {
		if(group == null) return "";
		
		if(group.size() == 0) {
			if(group.type == 3) {
				return Localization.str("empty_playlist", "Empty Playlist"); 
			}
			return Localization.str("empty_group", "Empty Group");
		}
		
		StringBuilder builder = new StringBuilder();
		
		if(group.type == 3) {
			builder.append(Localization.str("playlist_of", "Playlist of"));
		} else {
			builder.append(Localization.str("group_of", "Group of"));
		}
		builder.append(" ") ;
		
		int totalCount = group.size();
		int previewCount = Math.min(totalCount, 5);
		
		for(int i = 0; i < previewCount; i++) {
			WNSoundsData sound = group.get(i);
			
			if(i > 0) builder.append(", ");
			if(sound.isMix()) {
				builder.append(Localization.str("custom_mix", "Custom Mix"));
			} else {
				builder.append(sound.localizedName());
			}
			
			
		}
		
		int extras = totalCount - previewCount;
		if(extras > 0) {
			builder.append(" ");
			builder.append(Localization.str("and", "and"));
			builder.append(" ");
			builder.append(extras);
			builder.append(" ");
			builder.append(Localization.str("more", "more"));
		}
		
		return builder.toString();
	}
	
	/**
	 * Builds a mix filename by joining member identifiers with dots. Type 0 sounds with a
	 * non-empty filename add that filename, other sounds add their uid, and sounds with neither
	 * are skipped. For example, sound "rain" plus a member with uid "x1" gives "rain.x1".
	 */
	public static String createMixFilename(SoundScene mix) {
		StringBuilder builder = new StringBuilder("");
		
		List<SoundInfo> sounds;
		if(mix.isLoaded()) {
			sounds = mix.uniqueSounds();
		} else {
			sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(mix);
		}
		
		for(int i = 0; i < sounds.size(); i++) {
			WNSoundsData sound = sounds.get(i);
			if(sound.type == 0 && sound.filename.length() > 0) {
				if(builder.length() > 0) builder.append(".");
				builder.append(sound.filename);
			} else if (sound.uid != null && sound.uid.length() > 0) {
				if(builder.length() > 0) builder.append(".");
				builder.append(sound.uid);
			}
		}
		
		return builder.toString();
	}

	
	/**
	 * Builds a URL-style slug. Mixes read the "label" data key and other scenes read "title", both
	 * falling back to name. A loaded scene joins each member's slug with "-"; an unloaded one
	 * slugs only its own value.
	 */
	public static String createSlug(SoundScene mix) {
		if(mix == null) return "";
		
		String key;
		if(mix.isMix()) {
			key = "label";
		} else {
			key = "title";
		}
		
		if(mix.isLoaded()) {
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < mix.size(); i++) {
				
				WNSoundsData sound = mix.get(i);
				String label = formatSlug(sound.getDataString(key, sound.name));
				
				if(builder.length() > 0) builder.append("-");
				builder.append(label);
			}
			return builder.toString();
		}
	
		return formatSlug(mix.getDataString(key, mix.name));
	}

	public static String findAssetImagePath(final Context context, final SoundInfo info) {
		return findAssetImagePath(context, info.filename);
	}
	
	/**
	 * Only "sounds/<name>.jpg" is considered, and it counts as present only if it can actually be
	 * opened.
	 */
	public static String findAssetImagePath(final Context context, final String name) {

		if(name == null || name.length() == 0) {
			return null;
		}

		String path = name + ".jpg";
		String image = "sounds/" + path;

		if(tryOpenAsset(context, image)) {
			return image;
		}

		return null;
	}

	public static String findAssetSoundPath(final Context context, final SoundInfo info) {
		return findAssetSoundPath(context, info.filename);
	}

	/**
	 * For each sound extension in WhiteNoiseDefs order, checks "sounds/" before "alarms/" and
	 * returns the first asset path that opens. Every check opens an asset, so each call costs one
	 * open per path tried.
	 */
	public static String findAssetSoundPath(final Context context, final String name) {

		if(name == null || name.length() == 0) {
			return null;
		}

		for(int i = 0; i < WhiteNoiseDefs.Sound.TYPES.length; i++) {

			String type = WhiteNoiseDefs.Sound.TYPES[i];
			String path = name + type;

			String sound = "sounds/" + path;

			if(tryOpenAsset(context, sound)) {
				return sound;
			}

			String alarm = "alarms/" + path;
			if(tryOpenAsset(context, alarm)) {
				return alarm;
			}

		}

		return null;

	}

	/**
	 * Asset paths win over local files. The result is either an asset-relative path or an absolute
	 * file path, and the caller must use the matching opener.
	 */
	public static String findAudioFile(Context context, SoundInfo info) {
		String path = findAssetSoundPath(context, info);
		if(path != null && path.length() > 0) {
			return path;
		}
		return findAudioFileWithName(context, info.filename);
	}

	/**
	 * For each extension ext, checks name+ext first, then the hidden "." + name + ext. Names that
	 * already start with a dot get no hidden variant.
	 */
	public static String findAudioFileInDirectory(String directory, String name) {

		for(int i = 0; i < WhiteNoiseDefs.Sound.TYPES.length; i++) {

			String path = name + WhiteNoiseDefs.Sound.TYPES[i];

			File file = new File(directory, path);
			if(file.exists()) {
				return file.getAbsolutePath();
			}

			// Also look for the hidden variant of the file
			if(!path.startsWith(".")) {
				File hidden = new File(directory, "." + path);
				if(hidden.exists()) {
					return hidden.getAbsolutePath();
				}
			}

		}

		return null;
	}

	/**
	 * Searches the app data directory from Utils first, then Context.getFilesDir(); the first
	 * match wins. A null context or empty name gives null.
	 */
	public static String findAudioFileWithName(Context context, String name) {

		if(context == null || name == null || name.length() == 0) {
			return null;
		}

		String dataDir = Utils.getDataDir(context);
		String filesDir = context.getFilesDir().getAbsolutePath();

		String path = findAudioFileInDirectory(dataDir, name);
		if(path != null) {
			return path;
		}

		path = findAudioFileInDirectory(filesDir, name);
		if(path != null) {
			return path;
		}

		return null;
	}
	
	/**
	 * Code 3 is unplayable, which includes files that cannot be opened. Code 2 files must parse as
	 * valid and have version 2 or lower. Codes 0 and 1 pass without further checks.
	 */
	public static boolean canPlay(Context context, final String path) {
		
		int type = getAudioType(path);
		
		if(type == 2) {
			InputStream input = null;
			try {
				input = createFileStream(path);
				WhiteNoiseData sound = new WhiteNoiseData(context, input);
				if(!sound.isValid()) {
					return false;
				}
				
				int version = sound.getVersion();
				if(2 < version) {
					return false;
				}
				
			} catch (Exception e) {
				Log.exception(LOG_TAG, "Error reading file", e);
				return false;
			} finally {
				Utils.tryCloseHandle(input);
			}
		} else if(type == 3) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Assets are treated as playable without checking. Local files are checked by path, and a
	 * sound with no file found is unplayable.
	 */
	public static boolean canPlay(Context context, SoundInfo info) {
		if(info == null) return false;
		
		if(isAsset(context, info.filename)) {
			return true;
		}
		
		String path = SoundInfoUtils.findAudioFileWithName(context, info.filename);
		if(path != null && path.length() != 0) {
			return canPlay(context, path);
		}
		
		return false;
	}

	/**
	 * Upload needs a mix or a single sound that is neither stock nor marketplace content.
	 */
	public static boolean canUploadScene(Context context, SoundScene scene) {
		return context != null && scene != null && (scene.isMix() || scene.isSound()) && !isStockSound(context, scene) && !isMarketSound(scene);
	}

	/**
	 * A sound counts as stock if it has flag 1, a true "stock" data value, a non-empty "upgrade"
	 * uid, or a filename that resolves to an asset. The asset check, which opens files, runs last.
	 */
	public static boolean isStockSound(Context context, SoundInfo soundInfo) {
		if(soundInfo == null) return false;

		if(WhiteNoiseDefs.Flags.hasFlag(soundInfo.flags, 1L)) {
			return true;
		}

		if(soundInfo.getDataBoolean("stock", false)) {
			return true;
		}

		String upgrade = soundInfo.getDataString("upgrade", "");
		if(upgrade.length() > 0) {
			return true;
		}

		return isAsset(context, soundInfo.filename);
	}

    /**
     * Scene version of the stock test. The last step uses isAsset(scene), which returns false for
     * mixes.
     */
    public static boolean isStockSound(Context context, SoundScene scene) {
        if(scene == null) return false;

        if(WhiteNoiseDefs.Flags.hasFlag(scene.flags, 1L)) {
            return true;
        }

        if(scene.getDataBoolean("stock", false)) {
            return true;
        }

        String upgrade = scene.getDataString("upgrade", "");
        if(upgrade.length() > 0) {
            return true;
        }

        return isAsset(context, scene);
    }

	/**
	 * Marketplace content has flag 2 or a true "market" data value.
	 */
	public static boolean isMarketSound(SoundInfo info) {
		if(info == null) return false;
		
		if(WhiteNoiseDefs.Flags.hasFlag(info.flags, 2L)) {
			return true;
		}
		
		return info.getDataBoolean("market", false);
		
	}

    public static boolean isMarketSound(SoundScene scene) {
        if(scene == null) return false;

        if(WhiteNoiseDefs.Flags.hasFlag(scene.flags, 2L)) {
            return true;
        }

        return scene.getDataBoolean("market", false);

    }

	/**
	 * Mixes (type 1) are never assets. Other scenes are assets when their filename resolves under
	 * the asset folders.
	 */
	public static boolean isAsset(Context context, SoundScene scene) {

		if(scene == null) {
			return false;
		} else if (scene.type == 1) {
			return false;
		}

		String path = findAssetSoundPath(context, scene.filename);
		return path != null && path.length() > 0;

	}

	public static boolean isAsset(Context context, String name) {
		String path = findAssetSoundPath(context, name);
		return path != null && path.length() > 0;
	}

	/**
	 * A recording is a non-asset sound whose data holds a non-empty "recordingVersion".
	 */
	public static boolean isRecording(Context context, SoundInfo info) {
		if(info == null) return false;
		if(isAsset(context, info.filename)) return false;

		String version = info.getDataString("recordingVersion", "");
		if(version != null && version.length() > 0) {
			return true;
		}

		return false;
	}

    public static boolean isRecording(Context context, SoundScene scene) {
        if(scene == null) return false;
        if(scene.type == 1) return false;
        if(isAsset(context, scene)) return false;

        String version = scene.getDataString("recordingVersion", "");
        if(version != null && version.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * A sound is missing when it is neither a bundled asset nor a local file in the data or files
     * directory.
     */
    public static boolean isSoundMissing(Context context, String name) {
        if(SoundInfoUtils.isAsset(context, name)) {
            return false;
        }
        return !SoundInfoUtils.isAudioFileAvailable(context, name);
    }

	/**
	 * A sound with no local file passes a null path, which reports not corrupt.
	 */
	public static boolean isCorrupt(Context context, SoundInfo info) {
		return isCorrupt(context, findAudioFileWithName(context, info.filename));
	}

	/**
	 * An empty path means there is nothing to check, so it returns false. Code 2 files are corrupt
	 * if invalid or unreadable. A file of unknown type, including one that cannot be opened,
	 * counts as corrupt. Codes 0 and 1 are not inspected further.
	 */
	public static boolean isCorrupt(Context context, String path) {

		if(path == null || path.length() == 0) {
			return false;
		}

		int type = getAudioType(path);

		if(type == 2) {
			boolean valid;
			InputStream input = null;
			try {
				input = createFileStream(path);
				valid = new WhiteNoiseData(context, input).isValid();
			} catch (Exception e) {
				Log.exception(LOG_TAG, "Error reading file", e);
				return true;
			} finally {
				Utils.tryCloseHandle(input);
			}
			return !valid;
		}

		return type == 3;
	}

	/**
	 * Uses the cached "channels" value when it is positive. Otherwise parses a code 2 file, reads
	 * the header at "packSoundIndex" (default 0) and stores its channel count on the scene. Other
	 * formats and any error return false, i.e. not stereo.
	 */
	public static boolean isStereoSound(Context context, SoundScene scene, String path) {
		try {
			int channels = scene.getDataInt("channels", -1);
			if(channels > 0) {
				return channels >= 2;
			}

			if(getAudioType(path) == 2) {
				InputStream input = createFileStream(path);
				if(input == null) {
					return false;
				}

				try {
					WhiteNoiseData data = new WhiteNoiseData(context, input);
					if(data.isValid()) {
						WhiteNoiseData.WNDSoundHeader sound = data.getSound(scene.getDataInt("packSoundIndex", 0));
						input.close();
						scene.setData("channels", sound.channels);
						return sound.channels >= 2;
					}
				} finally {
					Utils.tryCloseHandle(input);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to query channels for sound: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * A single sound (type 0) is missing only when it is neither an asset nor a local file. For
	 * mixes, the database is asked for members whose files are missing. Null or invalid scenes
	 * report nothing missing.
	 */
	public static boolean hasMissingSounds(Context context, SoundScene scene) {
		boolean missing = false;
		
		if(scene == null || !scene.valid()) {
			missing = false;
		} else if (scene.type == 0) {
			
			if(!isAsset(context, scene)) {
				missing = isSoundMissing(context, scene.filename);
			}
			
		} else if (scene.type == 1) {
			
			List<SoundInfo> missingSounds = WhiteNoiseDB.sharedInstance().getMissingSounds(scene);
			missing = missingSounds.size() > 0;
			
		}
		
		return missing;
	}

    /**
     * Like hasMissingSounds, but checks one given directory. Loaded mixes skip stock members.
     * Unloaded mixes test each member id as a file name in the directory, without the stock skip.
     */
    public static boolean hasMissingSoundsInDirectory(Context context, SoundScene scene, String path) {
        boolean missing = false;

        if(scene == null || !scene.valid() || path == null || path.length() == 0) {
            missing = false;
        } else if (scene.type == 0) {

            if(!isAsset(context, scene)) {
                missing = isSoundMissingFromDirectory(path, scene);
            }

        } else if (scene.type == 1) {

            if(scene.isLoaded()) {
                for(SoundInfo sound : scene.sounds()) {
                    if(isStockSound(context, sound)) continue;
                    if(isSoundMissingFromDirectory(path, sound)) {
                        missing = true;
                        break;
                    }
                }
            } else {
                for(String sound : scene.soundIds()) {
                    if(isSoundMissingFromDirectory(path, sound)) {
                        missing = true;
                        break;
                    }
                }
            }



        }

        return missing;
    }

    public static boolean isSoundMissingFromDirectory(String directory, SoundInfo info) {
        return isSoundMissingFromDirectory(directory, info.filename);
    }

    public static boolean isSoundMissingFromDirectory(String directory, SoundScene scene) {
        return isSoundMissingFromDirectory(directory, scene.filename);
    }

    /**
     * Missing when no extension variant, plain or hidden, exists in the directory.
     */
    public static boolean isSoundMissingFromDirectory(String directory, String name) {
        String path = SoundInfoUtils.findAudioFileInDirectory(directory, name);
        return path == null || path.length() == 0;
    }

    public static boolean isAudioFileAvailable(Context context, String name) {
        String path = SoundInfoUtils.findAudioFileWithName(context, name);
        return path != null && path.length() > 0;
    }
	

	/**
	 * Editing needs a local audio file and excludes stock and market sounds. If a "deviceid" is
	 * stored, only a device whose id matches it, ignoring case, may edit. Without one, only
	 * recordings are editable.
	 */
	public static boolean canEdit(Context context, SoundInfo info) {

		if(!SoundInfoUtils.isAudioFileAvailable(context, info.filename)) {
			return false;
		}

		if(isStockSound(context, info)) {
			return false;
		} else if (isMarketSound(info)) {
			return false;
		}

		String upgrade = info.getDataString("deviceid", "");
		if(upgrade != null && upgrade.length() > 0) {
			String current = Utils.getDeviceId(context);
			return current.equalsIgnoreCase(upgrade);
		} else {
			return isRecording(context, info);
		}

	}

    /**
     * Mixes are editable unless they have market flag 2, with no file checks. Single scenes follow
     * the same rules as the SoundInfo version.
     */
    public static boolean canEdit(Context context, SoundScene scene) {

        if(scene == null) {
            return false;
        } else if (scene.type == 1) {
            return !WhiteNoiseDefs.Flags.hasFlag(scene.flags, 2L);
        }

        if(!SoundInfoUtils.isAudioFileAvailable(context, scene.filename)) {
            return false;
        }

        if(isStockSound(context, scene)) {
            return false;
        } else if (isMarketSound(scene)) {
            return false;
        }

        String upgrade = scene.getDataString("deviceid", "");
        if(upgrade != null && upgrade.length() > 0) {
            String current = Utils.getDeviceId(context);
            return current.equalsIgnoreCase(upgrade);
        } else {
            return isRecording(context, scene);
        }

    }

	/**
	 * Only single sounds (type 0) have a "classic" uid; anything else returns "".
	 */
	public static String getClassicUid(SoundScene scene) {

		if(scene == null) return "";
		if(scene.type != 0) return "";

		String uid = scene.getDataString("classic", "");
		return uid;
	}

    /**
     * Same rule as getClassicUid, for the "upgrade" key.
     */
    public static String getUpgradeUid(SoundScene scene) {

        if(scene == null) return "";
        if(scene.type != 0) return "";

        return scene.getDataString("upgrade", "");
    }

	public static String getModifyDate(SoundScene scene) {
		if(scene == null) return "";

		String date = scene.getDataString("modifyDate", "");
		return date != null ? date : "";
	}

	/**
	 * Mixes (type 1) have no recording date and get "".
	 */
	public static String getRecordingDate(SoundScene scene) {
		if(scene.type == 1) return "";

		String date = scene.getDataString("recordingDate", "");
		return date != null ? date : "";
	}

	/**
	 * Assets cannot be deleted. A sound whose audio is missing can be deleted. Otherwise
	 * canDeleteAudio decides from the file itself.
	 */
	public static boolean canDelete(Context context, SoundInfo info) {

		if(isAsset(context, info.filename)) {
			return false;
		} else if (isSoundMissing(context, info.filename)) {
			return true;
		}

		String path = SoundInfoUtils.findAudioFileWithName(context, info.filename);
		return canDeleteAudio(context, path);

	}

	/**
	 * Mixes can always be deleted or shared. Types other than 0 and 1 cannot.
	 */
	public static boolean canDeleteOrShare(Context context, SoundScene scene) {

		if(scene == null) return false;

		if (scene.type == 0) {

			if(isAsset(context, scene)) { //Assets cant be deleted!
				return false;
			} else if (isSoundMissing(context, scene.filename)) { // Missing audio files must be deleted
				return true;
			}

			String path = SoundInfoUtils.findAudioFileWithName(context, scene.filename);
			return canDeleteAudio(context, path);

		} else if (scene.type == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Only code 2 files that parse as valid and whose header flags equal exactly 1 can be deleted.
	 * A flags value of 3 does not qualify, and other formats or unreadable files return false.
	 */
	public static boolean canDeleteAudio(Context context, String path) {

		if(context == null || path == null || path.length() == 0) {
			return false;
		}

		int type = getAudioType(path);

		if (type == 2) {

			InputStream input = null;
			try {

				input = createFileStream(path);
				WhiteNoiseData sound = new WhiteNoiseData(context, input);

				if (!sound.isValid()) {
					return false;
				}

				int flags = sound.getFlags();
				if (flags == 1) {
					return true;
				}

			} catch (Exception e) {
				Log.exception(LOG_TAG, "Error reading file", e);
			} finally {
				Utils.tryCloseHandle(input);
			}

			return false;

		}

		return false;
	}

	public static BitmapDrawable getThumbnailDrawableForScene(Context context, SoundScene scene) {

		BitmapDrawable drawable = null;

		Bitmap bitmap = getThumbnailForScene(context, scene);
		
		drawable = new BitmapDrawable(context.getResources(), bitmap);
        

		return drawable;

	}

	/**
	 * The default thumbnail is 80 units square and not rounded.
	 */
	public static Bitmap getThumbnailForScene(Context context, SoundScene scene) {
		return getThumbnailForScene(context, scene, 80, false);
	}

	/**
	 * Group thumbnails are cached in the thumbs folder under "<uid>-<size>", with "-rounded" added
	 * when rounded. On a cache miss the group picture is drawn at the thumbnail size, cut to a
	 * circle if rounded, and saved. If drawing fails, the bundled default thumbnail is returned
	 * and not cached.
	 */
	public static Bitmap getThumbnailForGroup(Context context, SceneGroup group, int thumbSize, boolean rounded) {
		if(group == null) return null;

		String filename = group.uid;
		if (thumbSize <= 0) thumbSize = 80;
		String key = filename + "-" + thumbSize;
		if (rounded) key += "-rounded";

		// A cached thumbnail is decoded as it is, without checking its pixel size.
		String thumbnailPath = findCachedThumbImageFile(context, key);
		if (thumbnailPath != null) {
			Bitmap image = BitmapFactory.decodeFile(thumbnailPath);
			return image;
		}

		ImageUtils.Size thumbSizeObj = new ImageUtils.Size(thumbSize, thumbSize);

		Bitmap image = getPictureForGroup(context, group, thumbSizeObj, thumbSizeObj);

		if (image != null) {
			// createThumbBitmap recycles the bitmap passed in, so only the returned copy may be
			// used after this.
			if (rounded) image = createThumbBitmap(image, thumbSizeObj, true);
			saveThumbnail(context, image, key);
			return image;
		} else {
			// Failed to fetch thumbnail
			image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
			return image;
		}
	}

	/**
	 * Finds a scene thumbnail through a chain of caches. The key is "<filename>-<size>[-rounded]",
	 * so ".ab12" at size 80, rounded, becomes ".ab12-80-rounded", saved as a PNG in the thumbs
	 * cache. The order is: cached thumbnail, cached original photo, generated photo at the
	 * preferred size, freshly drawn picture, then the bundled default thumbnail. Each step that
	 * succeeds, except the last, is saved under the key.
	 */
	public static Bitmap getThumbnailForScene(Context context, SoundScene scene, int thumbSize, boolean rounded) {

		if(context == null || scene == null) {
			return null;
		}

		String filename = scene.filename;
		if (thumbSize <= 0) thumbSize = 80;
		String key = filename + "-" + thumbSize;
		if (rounded) key += "-rounded";

		String thumbnailPath = findCachedThumbImageFile(context, key);
		if (thumbnailPath != null) {
			Bitmap image = BitmapFactory.decodeFile(thumbnailPath);
			return image;
		}

		float focusX = 0.5f;
		float focusY = 0.5f;

		// Only single sounds have a focus point; mixes are cropped around the center.
		if(scene.type == 0) {

			focusX = scene.getDataFloat("focusX", 0.5f);
			focusY = scene.getDataFloat("focusY", 0.5f);
			
		}

		// No processed image, try for orig
		String cachedImagePath = findCachedImageFile(context, scene.filename);
		// A cached original sits in the photos cache under the bare filename.
		if (cachedImagePath != null) {
			Bitmap thumb = createThumbImageFromFile(context, cachedImagePath, thumbSize, focusX, focusY, rounded);
			if (thumb != null) {
				saveThumbnail(context, thumb, key);
				return thumb;
			}
		}

		// Check for generated photo, try preferred size
		ImageUtils.Size preferredSize = getPreferredPhotoSize(context);
		// The generated photo name includes the preferred size, e.g. ".ab12-640w-960h" on a 240
		// dpi screen.
		String genImagePath = findGeneratedImageFile(context, getPhotoCacheName(filename, preferredSize.width, preferredSize.height));
		if (genImagePath != null) {
			Bitmap thumb = createThumbImageFromFile(context, genImagePath, thumbSize, focusX, focusY, rounded);
			if (thumb != null) {
				saveThumbnail(context, thumb, key);
				return thumb;
			}
		}

		// Fetch generated photo, try preferred size
		String photoName = getPhotoCacheName(filename, preferredSize.width, preferredSize.height);
		String defaultImagePath = findGeneratedImageFile(context, photoName);

		if(defaultImagePath != null) {
			Bitmap thumb = createThumbImageFromFile(context, defaultImagePath, thumbSize, focusX, focusY, rounded);
			if (thumb != null) {
				saveThumbnail(context, thumb, key);
				return thumb;
			}
		}

		// Last resort before the default: draw the full picture at the thumbnail size. For mixes
		// this may compose a grid.
		Bitmap image = getPictureForSceneWithSize(context, scene, thumbSize, thumbSize);

		if (image != null) {
			// createThumbImageFromImage scales thumbSize by screen density, while the cache key
			// keeps the unscaled size.
			Bitmap thumb = createThumbImageFromImage(context, image, thumbSize, focusX, focusY, rounded);
			if (thumb != null) {
				saveThumbnail(context, thumb, key);
				return thumb;
			}
		}

		// Failed to fetch thumbnail
		image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);

		return image;
	}

	/**
	 * Returns an opaque ARGB tint, or -1 when none can be found. A stored color whose RGB bits are
	 * all zero counts as unset, and the color extractor is run on the scene's picture instead. For
	 * example, a stored 0x336699 returns 0xFF336699.
	 */
	public static int getTintColorForScene(Context context, SoundScene scene) {
		if(scene == null) return -1;

		int color = scene.color;
		if((color & 0xffffff) == 0) {
			// No color stored yet, derive one from the scene's picture
			Bitmap image = getPictureForScene(context, scene);
			if(image != null) {
				color = ColorExtractor.extract(image).getColor(-1);
				// The new color is stored on the scene object only; it is saved only when the
				// scene itself is saved.
				scene.color = color;
				Log.d(LOG_TAG, "Generated color for scene: " + color);
			}
			if((color & 0xffffff) == 0) {
				return -1;
			}
		}

		// Forces full alpha so that a color stored without an alpha byte still draws opaque.
		return 0xff000000 | color;
	}

	/**
	 * Checks the cache "photos" folder for name plus each photo extension in WhiteNoiseDefs order,
	 * and returns the first that exists.
	 */
	public static String findCachedImageFile(Context context, String name) {

		if(context == null || name == null || name.length() == 0) {
			return null;
		}

		String basePath = Utils.getCacheDirWithFile(context, "photos", name);
		int len = WhiteNoiseDefs.Photo.TYPES.length;

		for(int i = 0; i < len; i++) {

			String type = WhiteNoiseDefs.Photo.TYPES[i];
			String path = basePath + type;

			File f = new File(path);

			if(f.exists()) {
				return path;
			}

		}

		return null;

	}

	/**
	 * Deletes every cached photo and thumbnail whose file name contains name anywhere, so all size
	 * and rounding variants are removed together. A short name therefore also matches any other
	 * file that contains it.
	 */
	public static void removeCachedImages(Context context, String name) {

		if(context == null || name == null || name.length() == 0) {
			return;
		}

		String photosPath = Utils.getCacheDirWithFile(context, "photos", null);
		String thumbsPath = Utils.getCacheDirWithFile(context, "thumbs", null);

		FilenameFilter filter = (dir, fileName) -> fileName.contains(name);

		File photos_directory = new File(photosPath);
		File photos_files[] = photos_directory.listFiles(filter);

		if(photos_files != null) {
			for (File file : photos_files) {
				if (!file.delete()) {
					Log.w(LOG_TAG, "Failed to remove cached photo: " + file);
				}
			}
		}

		File thumbs_directory = new File(thumbsPath);
		File thumbs_files[] = thumbs_directory.listFiles(filter);

		if(thumbs_files != null) {
			for (File file : thumbs_files) {
				if (!file.delete()) {
					Log.w(LOG_TAG, "Failed to remove cached thumbnail: " + file);
				}
			}
		}

		// Picasso's memory cache is cleared so that views do not keep showing the deleted bitmaps
		// from memory.
		PicassoHelper.clearMemoryCache();
	}

	/**
	 * Same lookup as findCachedImageFile, but in the "thumbs" folder.
	 */
	public static String findCachedThumbImageFile(Context context, String name) {
		if(context == null || name == null || name.length() == 0) {
			return null;
		}

		String basePath = Utils.getCacheDirWithFile(context, "thumbs", name);
		int len = WhiteNoiseDefs.Photo.TYPES.length;

		for(int i = 0; i < len; i++) {

			String type = WhiteNoiseDefs.Photo.TYPES[i];
			String path = basePath + type;

			File f = new File(path);

			if(f.exists()) {
				return path;
			}

		}

		return null;
	}

	/**
	 * Thumbnails are written as PNG with a ".png" suffix, which keeps the transparent corners of
	 * rounded masks.
	 */
	private static void saveThumbnail(Context context, Bitmap bitmap, String name) {
		String thumbPath = Utils.getCacheDirWithFile(context, "thumbs", name + ".png");
		ImageUtils.saveBitmap(bitmap, thumbPath, Bitmap.CompressFormat.PNG);
	}

	/**
	 * Draws the original into a square whose side is size.width (size.height only gets the default
	 * when non-positive and is not used for drawing), optionally masked to a circle, then recycles
	 * the original. Non-positive sizes are set to 80 in the caller's Size object.
	 */
	private static Bitmap createThumbBitmap(Bitmap original, ImageUtils.Size size, boolean rounded) {
		final int color = 0xFF505050;

		if (original == null) {
			return null;
		}

		if (size.width <= 0) size.width = 80;
		if (size.height <= 0) size.height = 80;

		int range = size.width;

		Bitmap thumb = Bitmap.createBitmap(range, range, Bitmap.Config.ARGB_8888);

		if (thumb == null) return null;

		Canvas canvas = new Canvas(thumb);
		// Fills the square with almost transparent black (alpha 1) before drawing.
		canvas.drawARGB(1, 0, 0, 0);

		final Paint paint = new Paint();

		// Mask
		if (rounded) {
			// For rounded thumbnails a circle is painted first, and SRC_IN then keeps the photo
			// only where the circle is, so the corners stay transparent.
			paint.setColor(color);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			canvas.drawCircle(range / 2.0f, range / 2.0f, range / 2.0f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}

		// Draw final photo
		final Rect frame = new Rect(0, 0, range, range);

		// Stretches the whole original into the square without cropping, so a non-square input is
		// distorted unless it was already cut to size.
		canvas.drawBitmap(original, null, frame, paint);

		// Because the original is recycled here, callers must not use it afterwards.
		if (!original.isRecycled()) {
			original.recycle();
		}

		return thumb;
	}

	/**
	 * Converts thumbSize from density units to pixels, crops the resource around the focus point
	 * to that square, then applies the mask. A zero resId returns null.
	 */
	public static Bitmap createThumbImageFromResource(Context context, int resId, int thumbSize, float focusX, float focusY, boolean rounded) {

		if(resId == 0) {
			return null;
		}

		if (thumbSize <= 0) thumbSize = 80;
		thumbSize = (int)Utils.getPixelsForDensity(context, thumbSize);
		ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);

		Bitmap image = createResizedImage(context, resId, size, focusX, focusY);

		return createThumbBitmap(image, size, rounded);
	}
	
	/**
	 * Here only a size of exactly zero is replaced by 80. The bitmap is scaled whole, and
	 * createThumbBitmap then recycles the caller's original.
	 */
	public static Bitmap createThumbImageFromImage(Context context, Bitmap original, int thumbSize, float focusX, float focusY, boolean rounded) {

		if (thumbSize == 0) thumbSize = 80;
		thumbSize = (int)Utils.getPixelsForDensity(context, thumbSize);
		ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);

		return createThumbBitmap(original, size, rounded);
	}

	/**
	 * Decodes the file cropped around the focus point at the density-scaled square size, then
	 * applies the mask.
	 */
	public static Bitmap createThumbImageFromFile(Context context, String path, int thumbSize, float focusX, float focusY, boolean rounded) {

		if (thumbSize <= 0) thumbSize = 80;
		thumbSize = (int)Utils.getPixelsForDensity(context, thumbSize);
		ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);

		Bitmap image = createResizedImage(path, size, focusX, focusY);

		return createThumbBitmap(image, size, rounded);

	}

	/**
	 * Loads the full picture into the view through Picasso, with a dimmed scene-colored
	 * placeholder.
	 */
	public static void loadBitmapForSceneIntoImageViewOfSize(Context context, SoundScene scene, int width, int height, ImageView target) {
		if(scene == null || context == null) {
			return;
		}

		RequestCreator picasso = createPicassoRequestForImage(context, scene, width, height, true);
		picasso.into(target);
	}

	/**
	 * No scene color is passed, so the placeholder color is 0 and shows as black.
	 */
	public static void loadThumbnailOfSizeIntoImageView(int type, String uid, int thumbSize, boolean rounded, ImageView target) {
		if(uid == null || uid.length() == 0) {
			return;
		}

		RequestCreator picasso = createPicassoRequestForThumbnail(type, uid, 0, thumbSize, rounded, true);
		picasso.into(target);
	}

	public static void loadThumbnailOfSizeForSceneIntoImageView(SoundScene scene, int thumbSize, boolean rounded, ImageView target) {
		if(scene == null) {
			return;
		}

		RequestCreator picasso = createPicassoRequestForThumbnail(scene.type, scene.uid, scene.color, thumbSize, rounded, true);
		picasso.into(target);
	}

    /**
     * The request has no placeholder and delivers the bitmap to the given widget view ids.
     */
    public static void loadThumbnailOfSizeForSceneIntoRemoteViews(SoundScene scene, int thumbSize, boolean rounded, RemoteViews views, int viewId, int appWidgetIds[]) {
        if(scene == null) {
            return;
        }

        RequestCreator picasso = createPicassoRequestForThumbnail(scene.type, scene.uid, scene.color, thumbSize, rounded, false);
        picasso.into(views, viewId, appWidgetIds);

        return;
    }

		/**
		 * With a null context the method below falls back to the CoreApp application.
		 */
		public static void loadThumbnailOfSizeForSceneIntoTarget(SoundScene scene, int thumbSize, boolean rounded, Target target) {
			loadThumbnailOfSizeForSceneIntoTarget(null, scene, thumbSize, rounded, target);
		}

	/**
	 * When the scene's audio is missing, the thumbnail is built at once on the calling thread and
	 * delivered as loaded from disk. Picasso is used only when the audio exists or that local
	 * build returns null.
	 */
	public static void loadThumbnailOfSizeForSceneIntoTarget(Context context, SoundScene scene, int thumbSize, boolean rounded, Target target) {
		if(scene == null) {
			return;
		}

		if(context == null) {
			context = CoreApp.getApp();
		}

		if(context == null) return;

		if(isSoundMissing(context, scene.filename)) {
			Bitmap image = getThumbnailForScene(context, scene, thumbSize, rounded);
			if(image != null) {
				target.onBitmapLoaded(image, Picasso.LoadedFrom.DISK);
				return;
			}
		}


		RequestCreator picasso = createPicassoRequestForThumbnail(scene.type, scene.uid, scene.color, thumbSize, rounded, true);
		picasso.into(target);

		return;
	}

	private static RequestCreator createPicassoRequestForImage(Context context, SoundScene scene, int width, int height, boolean placeholder) {
		// Build the request URL
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("whitenoise");
		uriBuilder.authority("image");
		uriBuilder.appendPath(scene.uid);
		uriBuilder.appendQueryParameter("vw", String.valueOf(width));
		uriBuilder.appendQueryParameter("vh", String.valueOf(height));

		Uri uri = uriBuilder.build();

		RequestCreator picasso = Picasso.get().load(uri);

		if(placeholder) {

			int sceneColor = getTintColorForScene(context, scene);
			int tintColor = Color.argb(255, Color.red(sceneColor)/2, Color.green(sceneColor)/2, Color.blue(sceneColor)/2);

			picasso.placeholder(new ColorDrawable(tintColor)).error(R.drawable.default_photo);
		} else {
			picasso.noPlaceholder();
		}

		return picasso;
	}

	private static RequestCreator createPicassoRequestForThumbnail(int type, String uid, int color, int width, boolean rounded, boolean placeholder) {
		// Build the request URL
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("whitenoise");
		uriBuilder.authority("thumb");
		uriBuilder.appendPath(uid);
		uriBuilder.appendQueryParameter("type", String.valueOf(type));
		uriBuilder.appendQueryParameter("s", String.valueOf(width));
		uriBuilder.appendQueryParameter("rounded", String.valueOf(rounded ? 1 : 0));

		Uri uri = uriBuilder.build();

		RequestCreator picasso = Picasso.get().load(uri);

		if(placeholder) {

			int tintColor = Color.argb(255, Color.red(color)/2, Color.green(color)/2, Color.blue(color)/2);

			Drawable screenPlaceHolderDrawable = null;
			if(rounded) {
				OvalShape myOval = new OvalShape();
				myOval.resize((float)width, (float)width);
				ShapeDrawable mDrawable = new ShapeDrawable(myOval);
				screenPlaceHolderDrawable = mDrawable;
				mDrawable.getPaint().setColor(tintColor);
			} else {
				screenPlaceHolderDrawable = new ColorDrawable(tintColor);
			}

			picasso.placeholder(screenPlaceHolderDrawable).error(R.drawable.default_thumb);
		} else {
			picasso.noPlaceholder();
		}

		return picasso;
	}

	/**
	 * Returns a new object on each call, so callers may change it.
	 */
	public static ImageUtils.Size getDefaultPhotoSize() {
		return new ImageUtils.Size(576, 1024);
	}

	/**
	 * Maps screen dpi to a photo size: 320 and up gives 576x1024, 240 to 319 gives 640x960, 160 to
	 * 239 gives 320x480, and lower gives 160x240. Without a context the default 576x1024 is
	 * returned.
	 */
	public static ImageUtils.Size getPreferredPhotoSize(Context context) {
		
		ImageUtils.Size preferredSize = getDefaultPhotoSize();
		
		if(context == null) return preferredSize;
		
		int dpi = Utils.getScreenDpi(context);
		if(dpi >= 320) {
			preferredSize.width = 576;
			preferredSize.height = 1024;
		} else if (dpi >= 240) {
			preferredSize.width = 640;
			preferredSize.height = 960;
		} else if (dpi >= 160) {
			preferredSize.width = 320;
			preferredSize.height = 480;
		} else {
			preferredSize.width = 160;
			preferredSize.height = 240;
		}

		return preferredSize; 
	}

	/**
	 * Returns -1 unless the sound is a valid code 2 file. The data file is closed after reading
	 * the duration at the sound's own index.
	 */
	public static double getSoundDuration(Context context, SoundInfo info) {
		
		double duration = -1;
		WhiteNoiseData sound = SoundInfoUtils.openSoundDataFile(context, info);
        if (sound != null) {
            duration = sound.getDuration(info.soundIndex());
            sound.close();
        } 

		return duration;
	}

	public static WhiteNoiseData.WNDFileHeader getSoundFileHeader(Context context, SoundInfo info) {
		WhiteNoiseData.WNDFileHeader header = null;
		WhiteNoiseData sound = SoundInfoUtils.openSoundDataFile(context, info);
		if (sound != null) {
			header = sound.getFileHeader();
			sound.close();
		}
		return header;
	}
	
	/**
	 * Reads the header at info.soundIndex(). Returns null when the file cannot be opened as a
	 * valid code 2 file.
	 */
	public static WhiteNoiseData.WNDSoundHeader getSoundHeader(Context context, SoundInfo info) {
		WhiteNoiseData.WNDSoundHeader header = null;
		WhiteNoiseData sound = SoundInfoUtils.openSoundDataFile(context, info);
		if (sound != null) {
			header = sound.getSound(info.soundIndex());
			sound.close();
		}
		return header;
	}

	/**
	 * The channel count comes from the cached "channels" data key, else from the file header (then
	 * cached), else defaults to 1. A null info gives -1.
	 */
	public static int getSoundChannels(Context context, SoundInfo info) {
		
		if(info == null) return -1;
			
		int channels = info.getDataInt("channels",-1);
		if(channels > 0) {
			return channels;
		}
		
		WhiteNoiseData.WNDSoundHeader header = getSoundHeader(context, info);
		if(header != null) {
			info.setData("channels", header.channels);
			return header.channels;
		}
		
		return 1;
	}
	
	/**
	 * Same caching scheme as getSoundChannels, for the file version under the "version" key.
	 */
	public static int getSoundVersion(Context context, SoundInfo info ) {
		
		if(info == null) return -1;
		
		int version = info.getDataInt("version", -1);
		if(version > 0) {
			return version;
		}
		
		WhiteNoiseData.WNDFileHeader header = getSoundFileHeader(context, info);
		if(header != null) {
			info.setData("version", header.version);
			return header.version;
		}
		
		return 1;
		
	}
	
	/**
	 * Not cached. Returns -1 when there is no readable header.
	 */
	public static int getSoundRate(Context context, SoundInfo info ) {
		
		int rate = -1;
		
		WhiteNoiseData.WNDSoundHeader header = getSoundHeader(context, info);
		if(header != null) {
			return header.rate;
		}
		
		return rate;
	}
	
	/**
	 * Opens a code 2 file for a sound and returns it only if it is valid. The caller owns the
	 * result and must close it. The type check opens and closes its own stream first, so the file
	 * is opened twice.
	 */
	public static WhiteNoiseData openSoundDataFile(Context context, SoundInfo info) {
            
            InputStream input = null;
            try {
                
                int type = getAudioType(context, info);
                if (type != 2) {
                    Log.e(LOG_TAG, "Failed to open wnd file header: not a wnd file.");
                    return null;
                }

                input = createFileStream(context, info);

                if(input == null) {
                    Log.e(LOG_TAG, "Failed to open wnd file header: failed to open stream.");
                    return null;
                }

                WhiteNoiseData file = new WhiteNoiseData(context, input);

                if (!file.isValid()) {
                    Log.e(LOG_TAG, "Failed to open wnd file header: invalid data file.");
                    file.close();
                    return null;
                }

                return file;

            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to open wnd file header: " + e.getMessage());
                Utils.tryCloseHandle(input);
                return null;
            }

        }
	
	/**
	 * Writes the scene's export text to "<temp dir>/.<uid>.plist", replacing any existing file.
	 * Returns the absolute path, or null on failure.
	 */
	public static String createPlistFile(Context context, SoundScene srcSound) {

		if (context == null || srcSound == null) return null;

        String dataDir = Utils.getTempDataDir(context);
        // Adds a trailing separator so the file name is not joined directly onto the directory
        // name.
        if (dataDir.charAt(dataDir.length() - 1) != File.separatorChar) dataDir += File.separator;
		String fileNameNoExt = "." + srcSound.uid;
		String path = dataDir + fileNameNoExt + ".plist";

        File file = new File(path);
		
		try {

			String contents = srcSound.export();

            PrintWriter out = new PrintWriter(file);
            out.write(contents);
            out.close();
			
			String log = "SHARE DEBUG: Saved plist to path: " + file.getAbsolutePath() + " with data:\n" + contents;
            Log.d(LOG_TAG, log);

		} catch (Exception e) {
			
            Log.e(LOG_TAG, "Failed to create plist file: " + e.getMessage());
            return null;
            
		}

		return file.getAbsolutePath();
	}

	/**
	 * Lowercases, turns spaces and slashes into hyphens, and removes apostrophes and commas. "Rain
	 * on a Tin Roof, Night's" becomes "rain-on-a-tin-roof-nights". Null becomes "".
	 */
	private static String formatSlug(String slug) {
		if(slug == null) {
			slug = "";
		}
		slug = slug.toLowerCase();
		slug = slug.replace(" ", "-").replace("/", "-").replace("'", "").replace(",", "");
		return slug;
	}

	/**
	 * Appends the pixel size, so ".ab12" at 576x1024 becomes ".ab12-576w-1024h". A null name gives
	 * "-576w-1024h".
	 */
	public static String getPhotoCacheName(String name, int w, int h) {

        if(name == null) name = "";

		String filename = name;
		String suffix = "-" + w + "w" + "-" + h + "h";
		filename = filename + suffix;

		return filename;

	}

	/**
	 * Looks for an image stored in the data directory as name plus each photo extension.
	 */
	private static String findImageFile(final Context context, final String name) {

		if(context == null || name == null || name.length() == 0) {
			return null;
		}

		String basePath = Utils.getDataDirWithFile(context, name);
		int len = WhiteNoiseDefs.Photo.TYPES.length;

		for(int i = 0; i < len; i++) {

			String type = WhiteNoiseDefs.Photo.TYPES[i];
			String path = basePath + type;

			File f = new File(path);

			if(f.exists()) {
				return path;
			}

		}

		return null;

	}

	public static String findImageForScene(Context context, SoundScene scene) {
		if(context == null || scene == null) {
			return null;
		}
		return findImageFile(context, scene.filename);
	}

	public static String findImageForSound(Context context, SoundInfo info) {
		if(context == null || info == null) {
			return null;
		}
		return findImageFile(context, info.filename);
	}

    /**
     * For each extension the data directory is checked before the cache photos folder, so a
     * generated image is found before a cached copy with the same name and extension.
     */
    public static String findGeneratedImageFile(final Context context, final String name) {

        if(context == null || name == null || name.length() == 0) {
            return null;
        }

		String dataPath = Utils.getDataDirWithFile(context, name);
		String cachePath = Utils.getCacheDirWithFile(context, "photos", name);
        int len = WhiteNoiseDefs.Photo.TYPES.length;

        for(int i = 0; i < len; i++) {

            String type = WhiteNoiseDefs.Photo.TYPES[i];

            //Check data dir
            String path = dataPath + type;
            if(new File(path).exists()) {
                return path;
            }

            //Check cache dir
            path = cachePath + type;
            if(new File(path).exists()) {
                return path;
            }

        }

        return null;

    }

	/**
	 * Cache copies are JPEGs in "photos" with a ".jpg" suffix.
	 */
	private static void saveImage(Context context, Bitmap image, String name) {
		String imgPath = Utils.getCacheDirWithFile(context, "photos", name + ".jpg");
		ImageUtils.saveBitmap(image, imgPath, Bitmap.CompressFormat.JPEG);
	}

    /**
     * Generated images go to the data directory, which findGeneratedImageFile checks first.
     */
    private static void saveGeneratedImage(Context context, Bitmap image, String name) {
		String imagePath = Utils.getDataDirWithFile(context, name + ".jpg");
		ImageUtils.saveBitmap(image, imagePath, Bitmap.CompressFormat.JPEG);
    }
	
	/**
	 * A path that cannot be opened gives 3.
	 */
	public static int getAudioType(String path) {
		
		int type = 3;
		InputStream input = createFileStream(path);
		
		if(input == null) {
			return type;
		}
		
		type = getAudioType(input);
		Utils.tryCloseHandle(input);
		
		return type;
	}
	
	/**
	 * A null stream from createFileStream also gives 3, because nothing can be read from it.
	 */
	public static int getAudioType(Context context, SoundInfo info) {
		
		int type = 3;
		InputStream input = createFileStream(context, info);
		
		type = getAudioType(input);
		Utils.tryCloseHandle(input);
		
		return type;
	}
	
	/**
	 * Reads up to four leading bytes and trims them, so a three-letter tag followed by a space or
	 * control byte still matches. Matching ignores case: "riff" is 1, "caff" is 0, "wnd" is 2, and
	 * anything else, including read errors and null input, is 3. The stream is left advanced past
	 * the bytes read.
	 */
	public static int getAudioType(InputStream input) {
		
		byte contents[] = new byte[4];
		int read = 0;
		String type = "";
		
		try {
			
			if(input != null) {
				read = input.read(contents);
				
				if(read > 0) {
					// The bytes are converted with the platform default charset, and trim removes
					// any leading or trailing characters at or below the space character.
					type = new String(contents).trim();
				}
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to read audio type from stream: " + e.getMessage());
		}
		
		int retVal = 3;

		if(type.equalsIgnoreCase("riff")) {
			retVal = 1;
		} else if(type.equalsIgnoreCase("caff")) {
			retVal = 0;
		} else if(type.equalsIgnoreCase("wnd")) {
			retVal = 2;
		}
		
		return retVal;
	}

	/**
	 * Readable label for the type codes. Unknown codes show their number, e.g. "UNKNOWN (3)".
	 */
	public static String getAudioTypeName(Context context, SoundInfo info) {
		int type = getAudioType(context, info);
		if(type == 0) {
			return "IMA4";
		} else if(type == 1) {
			return "PCM";
		} else if(type == 2) {
			return "WND";
		}
		return "UNKNOWN (" + type + ")";
	}

	/**
	 * Crops the named asset image around its center to the preferred photo size and applies the
	 * optional color filter. When filename is given, the result is saved in the data directory as
	 * filename + ".jpg".
	 */
	public static Bitmap generateImageFromImage(Context context, String filename, String imgName, ColorFilter filter) {
		ImageUtils.Size outSize = getPreferredPhotoSize(context);
		Bitmap image = SoundInfoUtils.createResizedImageFromAsset(context, imgName, outSize, 0.5f, 0.5f, filter);
		if(image != null && filename != null) {
			SoundInfoUtils.saveGeneratedImage(context, image, filename);
		}
		return image;
	}

	/**
	 * Composes a mix picture on a black canvas, cropping each unique member sound's photo into a
	 * frame from createImageRects. A member uses its asset image, else a stored image, else the
	 * missing or default photo. Returns null when the mix has no sounds.
	 */
	public static Bitmap createImageForSceneForSize(Context context, SoundScene scene, ImageUtils.Size outSize) {

		List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(scene);
		Bitmap photoImage = null;
		if(sounds.size() <= 0) {
			return photoImage;
		}

		int photoWidth = outSize.width;
		int photoHeight = outSize.height;

		Log.d(LOG_TAG, "Creating image for " + scene.name + " of size " + photoWidth + "x"+ photoHeight + " sounds: " + sounds.size());

		float totalPadding = 1.0f;
		float density = context.getResources().getDisplayMetrics().density;
		// Gaps between frames are one density-independent pixel, e.g. 3 px at density 3.0.
		int padding = (int)(density * totalPadding);

		List<Rect> photoRects = createImageRects(photoWidth, photoHeight, padding, sounds.size());

		photoImage = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
		if(photoImage == null) {
			return null;
		}

		Canvas c = new Canvas(photoImage);
		c.drawColor(Color.BLACK);

		for(int i = 0; i < sounds.size(); i++) {

			SoundInfo sound = sounds.get(i);
			Rect frame = photoRects.get(i);

			Bitmap soundPhoto = null;

			ImageUtils.Size fsize = new ImageUtils.Size(frame.width(), frame.height());

			if(isAsset(context, sound.filename)) {
				soundPhoto = createResizedImageFromAsset(context, sound.filename, fsize, sound.focusX(), sound.focusY());
			} else {
				String path = findImageForSound(context, sound);
				if(path != null) {
					soundPhoto = createResizedImage(path, fsize, sound.focusX(), sound.focusY());
				} else {

					String defaultPhotoName = isSoundMissing(context, sound.filename) ? "missing_photo" : "default_photo";
					Bitmap teSource = getDefaultPhotoWithName(context, defaultPhotoName, fsize, null);

					if (teSource != null) {
						soundPhoto = createResizedImage(teSource, fsize, 0.5f, 0.5f, 0);
						ImageUtils.recycleBitmapIfNeeded(teSource);
					}

				}
			}

			if(soundPhoto != null) {

				//Add border for overflow
				if(i+1 == 5) {
					// The fifth frame overlaps the center of the 2x2 grid. Its stroke, twice the
					// padding wide, sits across the frame edge; the photo then covers the inner
					// half, leaving a black outline one padding wide around it.
					Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
					border.setStyle(Paint.Style.STROKE);
					border.setStrokeWidth(padding * 2);
					border.setColor(Color.BLACK);

					c.save();
					c.drawRect(frame, border);
					c.restore();
				}

				c.save();
				c.drawBitmap(soundPhoto, null, frame, null);
				c.restore();

				ImageUtils.recycleBitmapIfNeeded(soundPhoto);

			} else {
				Log.w(LOG_TAG, "Failed to find photo for sound: " + sound.uid + "!");
			}

		}

		return photoImage;
	}


	/**
	 * Composes a group picture from at most its first four scenes, each drawn by
	 * getPictureForSceneWithSize into its frame.
	 */
	public static Bitmap createImageForGroupOfSize(Context context, SceneGroup group, ImageUtils.Size outSize) {

		List<SoundScene> scenes = group.scenes();
		Bitmap groupImage = null;

		int photoWidth = outSize.width;
		int photoHeight = outSize.height;

		Log.d(LOG_TAG, "Creating image for " + group.name + " of size " + photoWidth + "x"+ photoHeight + " sounds: " + scenes.size());

		float totalPadding = 1.0f;
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int)(density * totalPadding);

		int numScenes = Math.min(4, scenes.size());
		List<Rect> photoRects = createImageRects(photoWidth, photoHeight, padding, numScenes);

		groupImage = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
		if(groupImage == null) {
			return null;
		}

		Canvas c = new Canvas(groupImage);
		c.drawColor(Color.BLACK);

		for(int i = 0; i < numScenes; i++) {

			SoundScene scene = scenes.get(i);
			Rect frame = photoRects.get(i);

			Bitmap scenePhoto = SoundInfoUtils.getPictureForSceneWithSize(context, scene, frame.width(), frame.height());

			if(scenePhoto != null) {

				c.save();
				c.drawBitmap(scenePhoto, null, frame, null);
				c.restore();

				ImageUtils.recycleBitmapIfNeeded(scenePhoto);

			} else {
				Log.w(LOG_TAG, "Failed to find photo for sound: " + scene.uid + "!");
			}

		}

		return groupImage;
	}

	/**
	 * Splits the canvas into frames for up to five photos. With four or more, each quadrant keeps
	 * half the size and the right and lower ones shift by the padding. For 576x1024 with padding 2
	 * this gives (0,0,288,512), (290,0,578,512), (0,514,288,1026) and (290,514,578,1026); the
	 * parts past the edge are clipped when drawn. A fifth frame is a centered square with the
	 * smaller half side, here (144,368,432,656).
	 */
	private static List<Rect> createImageRects(int photoWidth, int photoHeight, int padding, int count) {
		List<Rect> frames = new ArrayList<Rect>();

		if(count >= 4) {


			int width = photoWidth / 2;
			int height = photoHeight / 2;

			Rect a = new Rect(0, 0, width, height);
			frames.add(a);

			int x = a.width() + padding;
			width = width + x;
			int y = 0;
			height = height + y;

			Rect b = new Rect(x, y, width, height);
			frames.add(b);

			x = 0;
			width = photoWidth / 2;
			y = a.height() + padding;
			height = (photoHeight / 2) + y;

			Rect c = new Rect(x, y, width, height);
			frames.add(c);

			Rect d = new Rect(b.left, c.top, b.right, c.bottom);
			frames.add(d);

			if(count >= 5) {

				//Draw box in middle
				int boxSize = (int)(Math.min(photoWidth / 2, photoHeight / 2) * 1.0f);

				int cx = photoWidth / 2;
				int cy = photoHeight / 2;

				int boxx = cx - (boxSize/2);
				int boxy = cy - (boxSize/2);

				Rect e = new Rect(boxx, boxy, boxx + boxSize, boxy + boxSize);
				frames.add(e);
			}

		} else if(count == 3) {

			// Three photos stack as horizontal bands one third tall. For a height of 1024 with
			// padding 2, their tops are 0, 343 and 686.
			int width = photoWidth;
			int height = photoHeight / 3;

			Rect a = new Rect(0, 0, width, height);
			frames.add(a);

			Rect b = new Rect(0, a.height() + padding, width, a.height() + padding + height);
			frames.add(b);

			Rect c = new Rect(0, (b.height()+padding) * 2, width, (b.height()+padding) * 2 + height);
			frames.add(c);

		} else if(count == 2) {

			// Two photos sit side by side at half width. For a width of 576 with padding 2 they
			// span 0 to 288 and 290 to 578.
			int width = photoWidth / 2;
			int height = photoHeight;

			Rect a = new Rect(0, 0, width, height);
			frames.add(a);

			Rect b = new Rect(a.width() + padding, 0, a.width() + padding + width, height);
			frames.add(b);

			Rect c = new Rect((b.width() + padding) * 2, 0, (b.width() + padding) * 2 + width, height);
			frames.add(c);

		} else {

			// Zero or one photo gets the whole canvas.
			Rect a = new Rect(0, 0, photoWidth, photoHeight);
			frames.add(a);

		}

		return frames;
	}

	public static Bitmap getPictureForSceneWithSize(Context context, SoundScene scene, int width, int height) {
		return getPictureForScene(context, scene, new ImageUtils.Size(width, height), null);
	}

	/**
	 * Uses the preferred size for the screen's dpi.
	 */
	public static Bitmap getPictureForScene(Context context, SoundScene scene) {
		ImageUtils.Size screenSize = SoundInfoUtils.getPreferredPhotoSize(context);
		return getPictureForSceneWithSize(context, scene, screenSize.width, screenSize.height);
	}

	/**
	 * Wraps the sound in a single-sound scene so that the scene lookup chain can be reused.
	 */
	public static Bitmap getPictureForSoundWithSize(Context context, SoundInfo sound, int width, int height) {
		SoundScene scene = new SoundScene(sound);
		return getPictureForSceneWithSize(context, scene, width, height);
	}

	/**
	 * Here the given size is only the decode size; the screen size, and so the cache name, come
	 * from the preferred photo size.
	 */
	public static Bitmap getPictureForSceneForViewSize(Context context, SoundScene scene, int width, int height) {
		return SoundInfoUtils.getPictureForScene(context, scene, null, new ImageUtils.Size(width, height));
	}

	/**
	 * Returns a named fallback photo at imageSize: a cached generated copy first, then the bundled
	 * asset (saved to the cache), then the bundled default drawable. A null imageSize is replaced
	 * by the preferred size, and non-positive dimensions are overwritten in the caller's object.
	 */
	public static Bitmap getDefaultPhotoWithName(Context context, String defaultPhotoName, ImageUtils.Size imageSize, ImageUtils.Size outSize) {
		Bitmap image;
		ImageUtils.Size genSize = getPreferredPhotoSize(context);

		if (imageSize == null) imageSize = genSize;
		if (imageSize.width <= 0) imageSize.width = genSize.width;
		if (imageSize.height <= 0) imageSize.height = genSize.height;

		if (outSize == null) outSize = getDefaultPhotoSize();

		String filename = getPhotoCacheName(defaultPhotoName, imageSize.width, imageSize.height);

		String photoPath = SoundInfoUtils.findGeneratedImageFile(context, filename);
		if (photoPath != null) {
			image = ImageUtils.decodeBitmapFile(context, photoPath, imageSize.width, imageSize.height);
			return image;
		}

		image = SoundInfoUtils.getAssetPhotoWithName(context, defaultPhotoName, imageSize, outSize);
		if(image != null) {
			SoundInfoUtils.saveImage(context, image, filename);
			return image;
		}

		// Use the output size, or fall back to the image size
		if (outSize.width <= 0 || outSize.height <= 0) {
			// A non-positive output size, such as the 0x0 from getPictureForGroup, is decoded at
			// the image size instead.
			outSize = imageSize;
		}

        image = ImageUtils.decodeBitmapResource(context, R.drawable.default_photo, outSize.width, outSize.height);

		return image;
	}

	/**
	 * Reads the asset's dimensions first. If they equal outputSize exactly, the stream is rewound
	 * and decoded at sceneSize (or outputSize when sceneSize is unset); otherwise the image is
	 * cropped again from the asset around its center. This relies on the asset stream supporting
	 * reset() back to its start; any failure is logged and gives null.
	 */
	public static Bitmap getAssetPhotoWithName(Context context, String photoName, ImageUtils.Size outputSize, ImageUtils.Size sceneSize) {

		InputStream input;

		try {
			String defaultImagePath = "sounds/" + photoName + ".jpg";
			input = openAsset(context, defaultImagePath);

			if (input == null) return null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);

			input.reset();

			if (options.outWidth == outputSize.width && options.outHeight == outputSize.height) {
				Log.d(LOG_TAG, "Found asset photo with correct size: " + outputSize.width + "x" + outputSize.height);

				if (sceneSize == null || sceneSize.width == 0 || sceneSize.height == 0) {
					sceneSize = new ImageUtils.Size(outputSize.width, outputSize.height);
		        }
				Bitmap image = ImageUtils.decodeBitmapStream(context, input, sceneSize.width, sceneSize.height);

				input.close();
				return image;
			}

			Log.d(LOG_TAG, "Regenerating asset photo for size: " + outputSize.width + "x" + outputSize.height + " from " + options.outWidth + "x" + options.outHeight);

			Bitmap image = SoundInfoUtils.createResizedImageFromAsset(context, photoName, outputSize, 0.5f, 0.5f);

			input.close();
			return image;

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to get asset photo: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Scene version of getAssetPhotoWithName. When the image has to be cropped again, the focus
	 * point of the scene's first sound is used.
	 */
	public static Bitmap getAssetPhotoForScene(Context context, SoundScene scene, ImageUtils.Size outputSize, ImageUtils.Size sceneSize ) {

		try {

			InputStream input = openAssetPhotoStream(context, scene);

			if (input == null) return null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);

			input.reset();

			if (options.outWidth == outputSize.width && options.outHeight == outputSize.height) {
				Log.d(LOG_TAG, "Found asset photo with correct size: " + outputSize.width + "x" + outputSize.height);

				if (sceneSize == null || sceneSize.width == 0 || sceneSize.height == 0) {
					sceneSize = new ImageUtils.Size(outputSize.width, outputSize.height);
		        }
				Bitmap image = ImageUtils.decodeBitmapStream(context, input, sceneSize.width, sceneSize.height);

				input.close();
				return image;
			}

			SoundInfo sound = scene.get(0);
			if (sound != null) {

				Log.d(LOG_TAG, "Regenerating asset photo for size: " + outputSize.width + "x" + outputSize.height + " from " + options.outWidth + "x" + options.outHeight);

				Bitmap image = SoundInfoUtils.createResizedImageFromAsset(context, scene.filename, outputSize, sound.focusX(), sound.focusY());

				input.close();
				return image;
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to get asset photo: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Full picture lookup chain for a scene. The cache name includes screenSize, e.g.
	 * ".ab12-640w-960h". The order is: a generated or cached file decoded at outSize, the asset
	 * photo, a composed mix picture, then the missing or default photo. Asset and composed results
	 * are saved to the cache under that name. Non-positive screen sizes are filled from the
	 * preferred size, changing the caller's object.
	 */
	public static Bitmap getPictureForScene(Context context, SoundScene scene, ImageUtils.Size screenSize, ImageUtils.Size outSize) {

		Bitmap image;
		ImageUtils.Size genSize = getPreferredPhotoSize(context);

		if (screenSize == null) screenSize = genSize;
		if (screenSize.width <= 0) screenSize.width = genSize.width;
		if (screenSize.height <= 0) screenSize.height = genSize.height;

		if (outSize == null) outSize = getDefaultPhotoSize();

		String filename = scene.filename;
		if(filename == null || filename.length() == 0) {
			Log.w(LOG_TAG, "Could not find photo for scene that has no filename: " + scene.name + "(" + scene.uid + " )");
			return null;
		}

		String photoName = SoundInfoUtils.getPhotoCacheName(filename, screenSize.width, screenSize.height);

		String genImagePath = SoundInfoUtils.findGeneratedImageFile(context, photoName);
		if(genImagePath != null) {
			image = ImageUtils.decodeBitmapFile(context, genImagePath, outSize.width, outSize.height);
			return image;
		}

		image = SoundInfoUtils.getAssetPhotoForScene(context, scene, screenSize, outSize);
		if(image != null) {
			SoundInfoUtils.saveImage(context, image, photoName);
			return image;
		}

		image = SoundInfoUtils.createImageForSceneForSize(context, scene, screenSize);
		if(image != null) {
			SoundInfoUtils.saveImage(context, image, photoName);
			return image;
		}

		String defaultPhotoName = SoundInfoUtils.isSoundMissing(context, scene.filename) ? "missing_photo" : "default_photo";

		return getDefaultPhotoWithName(context, defaultPhotoName, screenSize, outSize);
	}

	/**
	 * Group version of the lookup chain. Default sizes come from the fixed 576x1024 instead of the
	 * screen dpi, a cached file is decoded at the screen size, and there is no asset step.
	 */
	public static Bitmap getPictureForGroup(Context context, SceneGroup group, ImageUtils.Size screenSize, ImageUtils.Size outSize) {
		Bitmap image = null;
		ImageUtils.Size genSize = getDefaultPhotoSize();

		if(screenSize == null) screenSize = genSize;
		if(screenSize.width <= 0) screenSize.width = genSize.width;
		if(screenSize.height <= 0) screenSize.height = genSize.height;

		if(outSize == null) outSize = new ImageUtils.Size(0, 0);

		String filename = group.uid;

		if(filename == null || filename.length() == 0) {
			Log.w(LOG_TAG, "Could not find photo for group that has no filename: " + group.name + "(" + group.uid + " )");
			return null;
		}

		String photoName = SoundInfoUtils.getPhotoCacheName(filename, screenSize.width, screenSize.height);

		// We dont have asset images for groups
		String genImagePath = SoundInfoUtils.findGeneratedImageFile(context, photoName);
		if(genImagePath != null) {
			image = ImageUtils.decodeBitmapFile(context, genImagePath, screenSize.width, screenSize.height);
			return image;
		}

		image = SoundInfoUtils.createImageForGroupOfSize(context, group, screenSize);
		if(image != null) {
			SoundInfoUtils.saveImage(context, image, photoName);
			return image;
		}

		String defaultPhotoName = "default_photo";

		image = getDefaultPhotoWithName(context, defaultPhotoName, screenSize, outSize);
		return image;
	}

	/**
	 * Opens the bundled JPEG for a single asset sound. Mixes, non-asset scenes and assets without
	 * an image give null. The caller closes the stream.
	 */
	public static InputStream openAssetPhotoStream(Context context, SoundScene scene) {

		if(scene == null) {
			return null;
		}

		try {

			if (scene.type != 0) {
				return null;
			}

			if(!isAsset(context, scene)) {
				return null;
			}

			String path = SoundInfoUtils.findAssetImagePath(context, scene.filename);
			if(path == null || path.length() == 0) {
				return null;
			}

			return openAsset(context, path);

		} catch (Exception e) {

			Log.e(LOG_TAG, "Failed to open asset photo: " + e.getMessage());
			return null;

		}

	}

	/**
	 * Decodes a drawable resource, downsampled toward the target size, then crops it around the
	 * focus point.
	 */
	public static Bitmap createResizedImage(Context context, int resId, ImageUtils.Size size, float focusX, float focusY) {

		System.gc();

		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Turning off inScaled stops density scaling from changing the decoded pixel size.
		options.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resId, options);

		// Calculate inSampleSize
		options.inSampleSize = ImageUtils.calculateInSampleSize(options, size.width, size.height);
		BitmapFactory.decodeResource(context.getResources(), resId, options);

		options.inJustDecodeBounds = false;
		Bitmap original = BitmapFactory.decodeResource(context.getResources(), resId, options);
		if(original == null) return null;

		Bitmap resized = createResizedImage(original, size, focusX, focusY, 0);
		ImageUtils.recycleBitmapIfNeeded(original);

		return resized;
	}

	/**
	 * Crops an in-memory bitmap around the focus point into a new bitmap of exactly size. The
	 * original is not recycled here. rotation only changes which dimensions the crop is computed
	 * from.
	 */
	public static Bitmap createResizedImage(Bitmap original, ImageUtils.Size size, float focusX, float focusY, int rotation) {
		System.gc();

		if(original == null) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = original.getWidth();
		options.outHeight = original.getHeight();

		RectF bitmapFrame = createBitmapRectF(options, rotation);

		// Calculate cut image frame rect
		Rect frame = calculateCutFrame(bitmapFrame, size, focusX, focusY);
		if(frame == null) return null;

		Rect destination = new Rect(0, 0, size.width, size.height);
		Bitmap resized = createCutBitmap(original, destination, frame);

		return resized;
	}

	/**
	 * Decodes a file with downsampling, applies its orientation, and crops around the focus point
	 * to exactly size. Returns null when the bounds or size are invalid or decoding fails.
	 */
	public static Bitmap createResizedImage(String path, ImageUtils.Size size, float focusX, float focusY) {
		System.gc();

		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = ImageUtils.calculateInSampleSize(options, size.width, size.height);
		// This second bounds-only decode runs with inSampleSize set, so outWidth and outHeight
		// become the downsampled dimensions. The crop frame below then uses the same coordinates
		// as the bitmap actually decoded.
		BitmapFactory.decodeFile(path, options);

		// Calculate cut image frame rect
		int orientation = ImageUtils.getOrientation(path);
		int rotation = 0;
		// Orientation codes 3, 6 and 8 become turns of 180, 90 and 270 degrees; other codes leave
		// the image unrotated.
		switch (orientation) {
		case 3:
			rotation = 180;
			break;
		case 6:
			rotation = 90;
			break;
		case 8:
			rotation = 270;
			break;
		default:
			break;
		}

		// Rotating the bounds swaps width and height for quarter turns, so 1000x800 turned 90
		// degrees is treated as 800x1000.
		RectF bitmapFrame = createBitmapRectF(options, rotation);

		Rect frame = calculateCutFrame(bitmapFrame, size, focusX, focusY);
		if(frame == null) return null;

		options.inJustDecodeBounds = false;
		Bitmap original = BitmapFactory.decodeFile(path, options);
		if(original == null) return null;

		Bitmap rotated = ImageUtils.rotateBitmapIfNeeded(original, rotation);

		Rect destination = new Rect(0, 0, size.width, size.height);
		// The crop frame is applied to the rotated bitmap, which matches the rotated bounds it was
		// computed from.
		Bitmap resized = createCutBitmap(rotated, destination, frame);
		
		ImageUtils.recycleBitmapIfNeeded(original);

		return resized;
	}

	/**
	 * Only the rotated rectangle's width and height are used later; its position may become
	 * negative.
	 */
	private static RectF createBitmapRectF(BitmapFactory.Options options, int rotation) {
		RectF bitmapFrame = new RectF(0, 0, options.outWidth, options.outHeight);
		
	    Matrix rotationMatrix = new Matrix();
		rotationMatrix.setRotate(rotation);
		rotationMatrix.mapRect(bitmapFrame);
		
		return bitmapFrame;
	}

	public static Bitmap createResizedImageFromAsset(Context context, String name, ImageUtils.Size size, float focusX, float focusY) {
        return createResizedImageFromAsset(context, name, size, focusX, focusY, null);
    }

	/**
	 * Asset version of the file resize: the same two bounds passes, no orientation, and reset()
	 * between passes, so it relies on the asset stream supporting reset. The optional color filter
	 * is applied while drawing. Errors return null.
	 */
	public static Bitmap createResizedImageFromAsset(Context context, String name, ImageUtils.Size size, float focusX, float focusY, ColorFilter filter) {

		try {

			System.gc();
			
			String fullPath = "sounds/" + name + ".jpg";
			
			InputStream input = openAsset(context, fullPath);
			if(input == null) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			BitmapFactory.decodeStream(input, null, options);
			input.reset();

	        // Calculate inSampleSize
	        options.inSampleSize = ImageUtils.calculateInSampleSize(options, size.width, size.height);
			BitmapFactory.decodeStream(input, null, options);
			input.reset();
 
			// Calculate cut image frame rect
			int orientation = 0;
			RectF bitmapFrame = createBitmapRectF(options, orientation );
			
			
			Rect frame = calculateCutFrame(bitmapFrame, size, focusX, focusY);
			if(frame == null) {
				input.close();
				return null;
			}
			
			// Decode and cut bitmap
			options.inJustDecodeBounds = false;

            Bitmap original = BitmapFactory.decodeStream(input, null, options);
			input.reset();

			Rect destination = new Rect(0, 0, size.width, size.height);
			Bitmap resized = createCutBitmap(original, destination, frame, filter);
			ImageUtils.recycleBitmapIfNeeded(original);
			
			input.close();
			
			return resized;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to load asset image: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Computes the largest rectangle with the target's aspect ratio that fits in the bitmap,
	 * centered on the focus point and clamped inside. For 1000x800 to 100x100, the scale is 8 and
	 * the frame is 800x800. Focus 0.5 places it at (100,0,900,800); focus 0.9 would put its left
	 * edge at 500, but the clamp limits it to 200. Focus values outside 0 to 1 reset to the
	 * center, and invalid sizes return null.
	 */
	public static Rect calculateCutFrame(RectF bitmapFrame, ImageUtils.Size size, float focusX, float focusY) {
		
		int bitmapWidth = (int)bitmapFrame.width();
		int bitmapHeight = (int)bitmapFrame.height();
		
		if(bitmapWidth <= 0 || bitmapHeight <= 0 || size == null || size.width <= 0 || size.height <= 0) {
			Log.e(LOG_TAG, "Failed to calculate image frame: invalid bitmap options or size parameters!");
			return null;
		}
		
		if(focusX > 1.0f || focusX < 0.0f) focusX = 0.5f;
		if(focusY > 1.0f || focusY < 0.0f) focusY = 0.5f;
		
		int cx = Math.round(bitmapWidth * focusX);
		int cy = Math.round(bitmapHeight * focusY);
		
		// r is the largest scale at which the target still fits in both directions.
		float r = Math.min(bitmapWidth / (float)size.width, bitmapHeight / (float)size.height);
		
		Rect frame = new Rect(0, 0, Math.round(size.width * r), Math.round(size.height * r));
		
		int xRange = bitmapWidth - frame.width();
		int yRange = bitmapHeight - frame.height();
		
		int fcx = frame.centerX();
		int fcy = frame.centerY();
		
		int x = 0;
		int y = 0;
		
		x = cx - fcx;
		y = cy - fcy;
		
		if(x < 0) x = 0;
		else if(x > xRange) x = xRange;

		if(y < 0) y = 0;
		else if(y > yRange) y = yRange;

		frame.offsetTo(x, y);
		
		if(frame.left < 0) frame.left = 0;
		if(frame.top < 0) frame.top = 0;
		
		if(frame.right > bitmapWidth) frame.right = bitmapWidth;
		if(frame.bottom > bitmapHeight) frame.bottom = bitmapHeight;
		
		return frame;
	}

	public static Bitmap createCutBitmap(Bitmap original, Rect destination, Rect cut) {
        return createCutBitmap(original, destination, cut, null);
    }

	/**
	 * Creates a bitmap the size of destination on a gray background and draws the cut region of
	 * the original scaled into it, through the color filter when one is given. A null destination
	 * or cut returns null. The original is not recycled.
	 */
	public static Bitmap createCutBitmap(Bitmap original, Rect destination, Rect cut, ColorFilter filter) {

		if(destination == null || cut == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(destination.width(), destination.height(), Bitmap.Config.ARGB_8888);
		if(bitmap == null) return null;
		
		Canvas c = new Canvas(bitmap);

		c.drawColor(Color.GRAY);
		
		Paint p = new Paint();
        if(filter != null) {
            p.setColorFilter(filter);
        }

		c.drawBitmap(original, cut, destination, p);
		
		return bitmap;
		
	}
	
	/**
	 * Assets are always valid. Otherwise the audio file is looked up in the given directory, or in
	 * the default directories when path is null, and must exist. When WhiteNoiseDefs.Sound.FILTER
	 * is non-empty, files that canDeleteAudio accepts are checked under the id "import" and others
	 * under their filename, by substring search in FILTER.
	 */
	public static boolean isValidSound(Context context, SoundInfo info, String path) {
		
		if (SoundInfoUtils.isAsset(context, info.filename)) {
			return true;
		}

		String fullPath = null;
		
		if(path != null) {
			fullPath = SoundInfoUtils.findAudioFileInDirectory(path, info.filename);
		} else {
			fullPath = SoundInfoUtils.findAudioFileWithName(context, info.filename);
		}
		
		if(fullPath == null) {
			return false;
		}

		if(WhiteNoiseDefs.Sound.FILTER.length() > 0) {
			
			String uid = "import"; 
			
			if(SoundInfoUtils.canDeleteAudio(context, fullPath)) {
				// We use import for all private dir sounds!
			} else {
				uid = info.filename;
			}
			
			if(WhiteNoiseDefs.Sound.FILTER.contains(uid)) {
				return true;
			} else {
				Log.d(LOG_TAG, "Failed to find " + uid + " in filter.");
				return false;
			}
		}

		return true;
	}

	/**
	 * A generated sound is a non-asset sound whose "source" data equals "generator", ignoring
	 * case.
	 */
	public static boolean isGeneratedSound(Context context, SoundInfo info) {
		if(SoundInfoUtils.isAsset(context, info.filename)) return false;
		
		String version = info.getDataString("source", "");
		if(version != null && version.equalsIgnoreCase("generator")) {
			return true;
		}
		
		return false;
	}

	public static boolean isValidScene(Context context, SoundScene scene) {
		return isValidScene(context, scene, null);
	}
	
	/**
	 * Only scene.valid() decides the result.
	 */
	public static boolean isValidScene(Context context, SoundScene scene, String path) {

		if(!scene.valid()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Removes a sound from a mix (type 1) and saves the result. The list is sorted, saved and
	 * loaded before the name, description, filename and slug are derived, and the color is reset
	 * to 0. After the asynchronous database write, the mix's caches are deleted and then the
	 * callback runs. Invalid input does nothing and the callback is not called.
	 */
	public static void delMixSound(final SoundScene sound, final SoundInfo soundInfo, final BackgroundTask.Callback callback) {

		if (sound != null && sound.valid() && sound.type == 1 && soundInfo != null && soundInfo.valid()) {
			
			ArrayList<SoundInfo> sounds = sound.sounds();

			// remove relies on SoundInfo equality; if no entry matches, the mix is still saved
			// again unchanged.
			sounds.remove(soundInfo);

			SoundInfoUtils.sortSounds(sounds);

			sound.save(sounds);
			sound.load(sounds);

			sound.name = SoundInfoUtils.createMixName(sound);
			sound.description = SoundInfoUtils.createMixDescription(sound);
			sound.filename = SoundInfoUtils.createMixFilename(sound);
			sound.slug = SoundInfoUtils.createSlug(sound);
			sound.color = 0; // Reset mix color so that we get a newly generated color
			sound.updated = DBUtils.getNowSqlDateString();

			WhiteNoiseDBAsync.sharedInstance().putScene(sound, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {

				@Override
				public void onCompleted(Long result) {

					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(AppContext.getApp());
					engine.deleteCachesAsync(sound.uid, new BackgroundTask.Callback() {
						@Override
						public void onTaskCompleted() {
							if (callback != null) {
								callback.onTaskCompleted();
							}
						}
					});

				}

			});

		}

	}

	/**
	 * Calls addMixSounds with a one-item list.
	 */
	public static void addMixSound(final SoundScene sound, final SoundInfo soundInfo, final BackgroundTask.Callback callback) {

		List<SoundInfo> sounds = new ArrayList<SoundInfo>(1);
		sounds.add(soundInfo);

		addMixSounds(sound, sounds, callback);
	}

	/**
	 * Adds valid sounds to a mix until it reaches the engine's maximum per mix, then sorts, saves
	 * and updates the derived fields the same way delMixSound does. With a limit of 5 and 4 sounds
	 * present, adding three valid sounds adds only the first. setDefaultMix and setRandomPos are
	 * called on each added SoundInfo, changing the caller's objects. The callback runs after the
	 * database write and cache deletion, and not at all when the input is rejected.
	 */
	public static void addMixSounds(final SoundScene sound, List<SoundInfo> sounds, final BackgroundTask.Callback callback) {

		if (sound == null || !sound.valid() || sound.type != 1) {
			return;
		}

		if (sounds == null || sounds.size() == 0) {
			return;
		}

		ArrayList<SoundInfo> mixSounds = sound.sounds();

		for(int i = 0; i < sounds.size(); i++) {
			SoundInfo info = sounds.get(i);

			if (!info.valid()) {
				continue;
			}

			int totalSounds = WhiteNoiseEngine.sharedInstance(AppContext.getApp()).getMaxSoundsPerMix();

			if (mixSounds.size() >= totalSounds) {
				break;
			}

			info.setDefaultMix();
			info.setRandomPos();

			mixSounds.add(info);
		}

		SoundInfoUtils.sortSounds(mixSounds);

		sound.save(mixSounds);
		sound.load(mixSounds);

		sound.name = SoundInfoUtils.createMixName(sound);
		sound.description = SoundInfoUtils.createMixDescription(sound);
		sound.filename = SoundInfoUtils.createMixFilename(sound);
		sound.slug = SoundInfoUtils.createSlug(sound);
		sound.color = 0; // Reset mix color so that we get a newly generated color
		sound.updated = DBUtils.getNowSqlDateString();

		WhiteNoiseDBAsync.sharedInstance().putScene(sound, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {

			@Override
			public void onCompleted(Long result) {

				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(AppContext.getApp());
				engine.deleteCachesAsync(sound.uid, new BackgroundTask.Callback() {
					@Override
					public void onTaskCompleted() {
						if (callback != null) {
							callback.onTaskCompleted();
						}
					}
				});

			}

		});

	}

	/**
	 * Matches each missing member of the scene to import files whose "name" equals that member's
	 * share name with the "wna" extension, ignoring case. Every match is returned, so one missing
	 * sound can yield several files. The import list is read again for each missing sound.
	 */
	public static List<JsonObject> findImportsForMissingSounds(Context context, SoundScene scene) {

		if(context == null || scene == null) {
			return new ArrayList<JsonObject>();
		}

		List<JsonObject> files = new ArrayList<JsonObject>();

		for(SoundInfo missing : WhiteNoiseDB.sharedInstance().getMissingSounds(scene)) {

			String missingLabel = WhiteNoiseShare.createShareNameFromLabel(missing.shareName(), "wna");

			for (JsonObject p : WhiteNoiseShare.getImportAbsoluteFileList(context)) {

				String name = GsonHelper.getStringForKey(p, "name", "");
				if (name.length() == 0) continue;

				if (!name.equalsIgnoreCase(missingLabel)) continue;

				files.add(p);

			}

		}

		return files;
	}

}
