package com.mivorio.dev763603.app879217;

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
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. Extras: AUDIO_ITEM (the
 * AudioItem), AUDIO_FOLDER (the playlist's asset folder, for asset tracks) and RINGTONE_TYPE (a
 * RingtoneManager.TYPE_ value). The track (an asset, a remote file or a local file) is copied to
 * the public Ringtones, Notifications or Alarms folder of the external storage, entered in the
 * MediaStore and made the default sound of that type. Answers with the local broadcast RINGTONE_SET or
 * ERROR (extra ERROR_MESSAGE). The screens send no live stream and only with the storage mounted.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev763603.app879217.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means a ringtone. An unknown value is also named and filed as a
        // ringtone, though soundValues then sets none of the three type flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

        // With no url there is nothing to fetch, so only the error broadcast goes out and nothing
        // is stored.
        if (item == null || item.url == null || item.url.length() == 0) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The track is fetched to a private file first, so nothing half-written reaches the
        // shared storage.
        File fetched = new File(getCacheDir(), "ringtone.tmp");
        // These are set only once something shared exists, so the catch removes exactly what this
        // request stored.
        File file = null;
        Uri uri = null;
        ContentResolver resolver = getContentResolver();
        try {
            // The fetch runs before any MediaStore entry is made, so a failed download leaves
            // nothing to undo.
            copyTrack(item, folder, fetched);
            String fileName = fileNameOf(item.url);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file in the public folder, and the
                // track is written through the entry.
                ContentValues values = soundValues(item, fileName, type);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                // A pending entry stays hidden from other apps until the write below finishes and
                // the flag is cleared.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                // The resolver may hand back null instead of throwing, and that case is treated as
                // a failure.
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copy(new FileInputStream(fetched), out);
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, ready, null, null);
            } else {
                // Before scoped storage the file is written straight into the public folder under
                // the same name, so it replaces an earlier copy.
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // This is set before the copy, so a partly written file is deleted if the copy
                // fails.
                file = new File(dir, fileName);
                copy(new FileInputStream(fetched), new FileOutputStream(file));
                uri = insertFile(item, file, type);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // A SecurityException means the write-settings permission is missing. What was
            // stored for this request is taken back.
            if (uri != null) {
                try {
                    // On scoped storage, deleting the entry also removes the file the MediaStore
                    // created for it.
                    resolver.delete(uri, null, null);
                } catch (RuntimeException ignored) {
                    // Nothing more can be done about it.
                }
            }
            if (file != null) {
                file.delete();
            }
            sendError(getString(R.string.unable_to_set_sound, typeName) + ": " + e.getMessage());
        } finally {
            // The temporary name is fixed. This is workable because an IntentService handles its
            // intents one at a time.
            fetched.delete();
        }
    }

    /**
     * Any type other than notification or alarm is filed under Ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The last path segment of the url, without query, in characters safe for a file name. */
    static String fileNameOf(String url) {
        String name = url;
        int end = name.length();
        int cut = name.indexOf('?');
        if (cut >= 0) {
            end = cut;
        }
        cut = name.indexOf('#');
        if (cut >= 0 && cut < end) {
            end = cut;
        }
        name = name.substring(0, end);
        // \w matches only ASCII letters, digits and '_', so other letters also become '_'.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // A url ending in '/' leaves an empty name.
        return name.length() > 0 ? name : "sound";
    }

    /** Copies an asset (under folder), a remote file or a local file to the given file. */
    private void copyTrack(AudioItem item, String folder, File to) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are stored by name relative to the playlist's folder.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
            copy(getAssets().open(path), new FileOutputStream(to));
        } else if (AudioItem.isHttpUrl(item.url)) {
            DownloadUtils.download(item.url, to, "audio/*", java.util.Collections.singletonList("text/html"),
                    new DownloadUtils.DownloadProgressListener() {
                        @Override
                        public void setTotalBytes(long count) {
                        }

                        @Override
                        public int getChunkSize() {
                            return 64 * 1024;
                        }

                        @Override
                        public boolean onProgress(long bytesSoFar) {
                            return false;
                        }
                    });
        } else {
            String path = item.url.startsWith("file://") ? Uri.parse(item.url).getPath() : item.url;
            copy(new FileInputStream(path), new FileOutputStream(to));
        }
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        // Both streams are owned and closed here, even when a read or write fails.
        try (InputStream input = in; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The MediaStore columns of a sound of the given type. */
    private static ContentValues soundValues(AudioItem item, String fileName, int type) {
        // The type is guessed from the extension only. An unknown or non-audio result falls back
        // to audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null && mimeType.startsWith("audio/")) ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Exactly one of the three flags above is true for a known type. Turning off the music
        // flag keeps the sound out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** Before scoped storage: enters the file at its path, replacing an older entry for it. */
    private Uri insertFile(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing the older row for the same path keeps repeated requests from leaving duplicate
        // entries.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }

    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
