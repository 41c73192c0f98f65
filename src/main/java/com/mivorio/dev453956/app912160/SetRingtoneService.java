/*
 * Runs on IntentService's worker thread, handling one request at a time. onHandleIntent reads the
 * episode, folder and type from the intent and calls setSound. setSound fills the media-store
 * values for the type, opens the audio through openAudio and copies it with copy into a new entry.
 * From Android Q the media store owns the file; before Q the file is written into the public
 * directory and then registered. Success is confirmed by reading the default back, and one local
 * broadcast reports the result.
 */
package com.mivorio.dev453956.app912160;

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
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode's audio (asset, device file or web file) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of the
 * given RingtoneManager type (1 ringtone, 2 notification, 4 alarm). Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.mivorio.dev453956.app912160.SetRingtoneService.";
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean set = false;
    try {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      // A missing type extra means ringtone. Any exception, including one from a malformed intent,
      // ends as the ERROR broadcast.
      set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
          intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    // Null, unplayable and live items are refused before anything is written.
    if ((item == null) || item.isUnplayable() || item.source.isLive()) {
      return false;
    }
    String directory;
    ContentValues values = new ContentValues();
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        break;
      default:
        // Any other type, including the combined value 7, is refused.
        return false;
    }

    String name = Uri.parse(item.uri).getLastPathSegment();
    if ((name == null) || (name.length() == 0)) {
      // A uri with no path segment, such as a bare host, still gets a file name.
      name = "episode.mp3";
    }
    String extension = MimeTypeMap.getFileExtensionFromUrl(name);
    // An uppercase extension is lowered first, so "Show.MP3" gives "mp3" and then audio/mpeg.
    // Unknown or non-audio types also fall back to audio/mpeg.
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    if ((mimeType == null) || !mimeType.startsWith("audio/")) {
      mimeType = "audio/mpeg";
    }
    String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : name;
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

    ContentResolver resolver = getContentResolver();
    Uri soundUri;
    InputStream in = openAudio(item, folder);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the media store makes the file; it stays hidden until written.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          return false;
        }
        OutputStream out = resolver.openOutputStream(soundUri);
        if (out == null) {
          // Removes the pending row so that no empty entry is left behind.
          resolver.delete(soundUri, null, null);
          return false;
        }
        // copy closes out, which finishes the file before IS_PENDING is cleared to make it
        // visible.
        copy(in, out);
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, done, null, null);
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs fails when an absent directory cannot be created, and then nothing is written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
          return false;
        }
        File file = new File(dir, name);
        // A file of the same name in that directory is overwritten.
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A sound set before from the same file is replaced, not listed twice.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
            new String[] {file.getAbsolutePath()});
        soundUri = resolver.insert(table, values);
        if (soundUri == null) {
          return false;
        }
      }
    } finally {
      // copy closes only the output, so the input is closed here on every path, including the
      // early returns.
      in.close();
    }

    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    // The system leaves the setting unchanged (without an error) for a sound it cannot read.
    return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
  }

  /** The asset (under the playlist folder), the device file, or the file on the web. */
  private InputStream openAudio(AudioItem item, String folder) throws IOException {
    String uri = item.uri;
    if (item.isAsset()) {
      // Assets sit under the playlist's folder: folder "ep" and uri "a.mp3" open "ep/a.mp3". A
      // null or empty folder opens uri as it is.
      return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri);
    }
    // A file: uri is turned into a path first. A LOCAL source in any other form is taken as a
    // plain path, and everything else is fetched as a URL.
    if (uri.startsWith("file:")) {
      return new FileInputStream(Uri.parse(uri).getPath());
    }
    if (item.source == AudioItem.Source.LOCAL) {
      return new FileInputStream(uri);
    }
    return new URL(uri).openStream();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Reads until end of stream and closes out even when a read or write fails; in stays open for
    // the caller to close.
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
    }
  }
}
