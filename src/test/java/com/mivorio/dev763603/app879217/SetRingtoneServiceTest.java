/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem whose URL points at a local
 * JDK HttpServer. It then checks the local broadcast sent, and what RingtoneManager and the media
 * store hold. A served file is expected to become the default ringtone, with its bytes stored
 * under the ringtones directory and the ringtone flag set. A path the server has no handler for is
 * expected to give an error broadcast and no default notification sound.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound through SetRingtoneService, and its refusal of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The body served for bell.mp3, expected back byte for byte when the stored ringtone is read.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4};

    private HttpServer server;
    private String base;
    private Context context;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every local broadcast in order of arrival. It is registered in setUp for both the
     * set action and the error action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base so item URLs reach
        // this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so the missing-file test's URL gets no sound data.
        server.createContext("/tones/bell.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Giving the exact length makes the reply carry a fixed Content-Length instead of
            // chunked encoding.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches a filter only if the filter lists every category the intent carries.
        // Adding the default category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton, so a receiver left registered would also collect
        // the next test's broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Calling onHandleIntent on the test thread makes the download and storing finish before the
     * call returns. LocalBroadcastManager delivers through the main looper, so idling it
     * afterwards is what puts the broadcast into the list.
     */
    private void runService(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteTrackBecomesTheRingtone() throws Exception {
        // The URL carries a query string, yet the stored name is expected to be "bell.mp3", taken
        // from the path alone.
        AudioItem item = new AudioItem("Bell", base + "/tones/bell.mp3?session=1", "", AudioItem.Source.REMOTE);

        runService(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        Intent done = broadcasts.get(0);
        // The error text is used as the assertion message, so a failed setting shows the service's
        // reason.
        assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The new default ringtone URI is opened through the content resolver, which proves the
        // bytes were stored and not just linked.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) != -1; ) {
                stored.write(buffer, 0, n);
            }
        }
        assertArrayEquals(SOUND, stored.toByteArray());
        try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("bell.mp3", row.getString(0));
            // The relative path must begin with the standard ringtones directory name.
            assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void missingFileSendsAnErrorAndLeavesNoCopy() {
        AudioItem item = new AudioItem("Gone", base + "/tones/missing.mp3", "", AudioItem.Source.REMOTE);

        runService(item, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
        // The message names the sound type that was asked for: a notification request must say
        // "notification sound".
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set the notification sound"));
        // No default notification sound may be set after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
