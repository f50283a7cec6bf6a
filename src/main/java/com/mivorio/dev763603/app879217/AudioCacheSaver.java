package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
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
 * stopped while writing. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String BROADCAST_SAVED = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev763603.app879217.extra.FILENAME";

	static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x452601;

	private final AtomicBoolean stopped = new AtomicBoolean();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String action = BROADCAST_ERROR;
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if(map != null)
		{
			try
			{
				action = write(this, fileName, map, stopped) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
			}
			catch(IOException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy()
	{
		stopped.set(true);
		super.onDestroy();
	}

	/**
	 * Writes map to the internal file fileName through a temporary file, so a reader never sees a
	 * half-written map. Returns false, leaving the file as it was, when stopped was set meanwhile.
	 */
	static boolean write(Context context, String fileName, AudioCacheMap map, AtomicBoolean stopped) throws IOException
	{
		File file = context.getFileStreamPath(fileName);
		File temp = File.createTempFile(fileName, ".tmp", file.getParentFile());
		try
		{
			try(OutputStream out = new BufferedOutputStream(new FileOutputStream(temp)))
			{
				map.writeTo(out);
			}
			if(stopped.get()) return false;
			if(!temp.renameTo(file)) throw new IOException("Unable to write " + file);
			return true;
		}
		finally
		{
			if(temp.exists()) temp.delete();
		}
	}

	/** Puts service in the foreground with a small silent notification, as startForegroundService requires. */
	static void showForeground(Service service, int id)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			if(manager != null) manager.createNotificationChannel(channel);
		}
		Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
			.setContentTitle(service.getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
		service.startForeground(id, notification);
	}
}
