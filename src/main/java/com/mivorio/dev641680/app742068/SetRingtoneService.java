/*
 * Handles each request on the IntentService worker thread, one intent at a time. onHandleIntent
 * reads the track, its playlist folder and the sound type, then saveSound copies the bytes from
 * openSound into shared storage and registers them. Only a non-null media-store uri leads to
 * setting the default. Any missing input, I/O error, runtime exception or null uri ends in the
 * ERROR reply instead.
 */
package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound, adds it to the media store and hands that entry to
 * RingtoneManager. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and broadcast action is prefixed with the class's full name so they cannot clash
	 * with other components' names.
	 */
	private static final String PREFIX = "com.mivorio.dev641680.app742068.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean ringtoneSet = false;
		if (intent != null) {
			final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// Without a type extra, the sound becomes the phone ringtone.
			final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			if (item != null && item.uri != null) {
				try {
					final Uri soundUri = saveSound(item, folder, type);
					if (soundUri != null) {
						RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
						ringtoneSet = true;
					}
				} catch (IOException | RuntimeException e) {
					// RuntimeException covers a SecurityException without WRITE_SETTINGS.
					e.printStackTrace();
				}
			}
		}
		// Exactly one reply is sent for each intent, whether or not the default was set.
		final Intent reply = new Intent(ringtoneSet ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent matches only
		// filters that hold all of its categories.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the sound, under its own file name, into Ringtones, Notifications or Alarms and adds
	 * it to the media store flagged as that kind of sound. From Android 10 the media store creates
	 * the file itself.
	 */
	private Uri saveSound(final AudioItem item, final String folder, final int type) throws IOException {
		// For a uri ending in /sounds/bell.mp3 this is bell.mp3, which also names the stored copy.
		final String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			throw new IOException("No file name in " + item.uri);
		}
		final String directoryType;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directoryType = Environment.DIRECTORY_ALARMS;
		} else {
			// Any type other than notification or alarm, including the default, goes to Ringtones.
			directoryType = Environment.DIRECTORY_RINGTONES;
		}
		final String mimeType = URLConnection.guessContentTypeFromName(fileName);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
		// Guessed from the extension; an unknown extension is stored as audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		// try-with-resources closes the source stream on both branches and on error.
		try (InputStream in = openSound(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
				final Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri != null) {
					try (OutputStream out = resolver.openOutputStream(soundUri)) {
						copy(in, out);
					} catch (IOException e) {
						// A failed copy removes the new media row, so no empty sound is left
						// registered.
						resolver.delete(soundUri, null, null);
						throw e;
					}
				}
				// A null from insert is returned, and onHandleIntent then replies ERROR.
				return soundUri;
			}
			final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
			if (! directory.isDirectory() && ! directory.mkdirs()) {
				throw new IOException("Unable to create " + directory);
			}
			final File file = new File(directory, fileName);
			// An existing file of the same name in that folder is overwritten.
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			} catch (IOException e) {
				// Removes the partial file before rethrowing.
				file.delete();
				throw e;
			}
			// Before Android 10 the media store is given the file's path in the DATA column.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	/**
	 * Neither stream is closed here; the callers' try blocks close them.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Assets are read inside the playlist's folder, remote tracks are fetched, others are files.
	 */
	private InputStream openSound(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "sounds" and uri "bell.mp3" open the asset sounds/bell.mp3.
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote()) {
			final URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			return connection.getInputStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}
}
