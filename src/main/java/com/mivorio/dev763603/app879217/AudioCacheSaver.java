package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the cache map registered (AudioCacheService.putCache) under EXTRA_FILENAME to the file of
 * that name in internal storage, then broadcasts SAVED, or ERROR, or CANCELLED when the service is
 * stopped while writing, with the request's extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String BROADCAST_SAVED = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev763603.app879217.extra.FILENAME";

	private static final String CHANNEL_ID = "audio_cache";

	/** Set when the service is stopped; a write in progress then gives up. */
	private final AtomicBoolean stopped = new AtomicBoolean();
	private final int notificationId;

	public AudioCacheSaver()
	{
		// The notification id differs from AudioCacheUpdater's, so each service keeps its own
		// foreground notification.
		this("AudioCacheSaver", 0x452601);
	}

	/** For AudioCacheUpdater, which saves the same way under its own name and notification. */
	AudioCacheSaver(String name, int notificationId)
	{
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on every start, on the main thread, before the request is queued.
		// startForegroundService requires startForeground soon after start, and the write may take
		// longer than that.
		showForeground();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Stays ERROR when no map is registered under the name or the write throws.
		String action = BROADCAST_ERROR;
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if(map != null)
		{
			try
			{
				action = write(fileName, map) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
			}
			catch(IOException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		// The request's extras are copied so a receiver can match the result to its request.
		Intent result = new Intent(action).putExtras(intent);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy()
	{
		// The worker thread may still be writing; write() reads this flag once the stream is
		// closed.
		stopped.set(true);
		super.onDestroy();
	}

	/**
	 * Writes map to the internal file fileName through a temporary file, so a reader never sees a
	 * half-written map. Returns false, leaving the file as it was, when the service was stopped
	 * meanwhile.
	 */
	final boolean write(String fileName, AudioCacheMap map) throws IOException
	{
		File file = getFileStreamPath(fileName);
		// Made beside the target so renameTo stays within one directory. A fileName shorter than
		// three characters makes createTempFile throw IllegalArgumentException, which ends in
		// ERROR.
		File temp = File.createTempFile(fileName, ".tmp", file.getParentFile());
		try
		{
			try(OutputStream out = new BufferedOutputStream(new FileOutputStream(temp)))
			{
				map.writeTo(out);
			}
			// A stop during the write still lets it finish, but the rename is skipped and the old
			// file stays.
			if(stopped.get()) return false;
			if(!temp.renameTo(file)) throw new IOException("Unable to write " + file);
			return true;
		}
		finally
		{
			// After a successful rename the temp no longer exists; in every other case it is
			// removed here.
			if(temp.exists()) temp.delete();
		}
	}

	/** Puts the service in the foreground with a small silent notification, as startForegroundService requires. */
	private void showForeground()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			if(manager != null) manager.createNotificationChannel(channel);
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setContentTitle(getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
		startForeground(notificationId, notification);
	}
}
