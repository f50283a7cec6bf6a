package com.mivorio.dev763603.app879217;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does for a screen and Robolectric does not: one AudioService and
 * one AudioCacheService answer the screen's binds, started services get their intents (an
 * IntentService's onHandleIntent runs at once), AsyncTasks run at once, and MediaPlayer knows
 * every data source as a playable one-second track. Used by StartApp and the screen tests.
 */
final class ScreenHost {
    /**
     * Prefix of the app's class names and action names.
     */
    static final String P = "com.mivorio.dev763603.app879217.";

    final AudioService player;
    final AudioCacheService cache;
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Used both to answer the bind and, in run, to tell the bind apart from started intents.
     */
    private final Intent playerBind = new Intent(P + "audio.action.START", null, app(), AudioService.class);
    private final Intent cacheBind = new Intent(app(), AudioCacheService.class);
    private final Map<Class<?>, Service> started = new HashMap<>();
    private int startId;

    ScreenHost() {
        forgetLocalBroadcasts();
        forgetCaches();
        // Every source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run on the calling thread, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Intents started for the bound services reach the same instances that answer their binds.
        started.put(AudioService.class, player);
        started.put(AudioCacheService.class, cache);
        answerBind(playerBind, player);
        answerBind(new Intent(P + "audio.action.PLAY", null, app(), AudioService.class), player);
        answerBind(cacheBind, cache);
    }

    /** Hands the started intents of this class to this service (e.g. a test's own subclass). */
    void use(Class<? extends Service> cls, Service service) {
        started.put(cls, service);
    }

    /** Ends the services, so that no receiver of theirs outlives the test. */
    void close() {
        for (Service service : started.values()) {
            // Called directly, because these services were never destroyed through a controller.
            service.onDestroy();
        }
        forgetLocalBroadcasts();
        forgetCaches();
    }

    /** The cache maps the screens use are static: one test's downloads would show in the next. */
    private static void forgetCaches() {
        // A screen with a new cache file must be added here, or its cache outlives the test.
        for (String file : new String[] {"audio_cache.dat", "Audio452642_cache.dat", "Audio452648_cache.dat", "Audio452650_cache.dat"}) {
            AudioCacheService.putCache(file, null);
        }
    }

    /** The local broadcast singleton would keep one test's application and receivers for the next. */
    private static void forgetLocalBroadcasts() {
        try {
            // The support library's private field. If it is renamed, this throws
            // IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The resources, with the local server of the screens' arrays (port 18650) at this port. */
    static Resources withServerPort(Resources real, final int port) {
        // Only string arrays change; every other lookup reads the real resources.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = super.getStringArray(id);
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].replace("localhost:18650", "localhost:" + port);
                }
                return array;
            }
        };
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void answerBind(Intent intent, Service service) {
        // onBind runs once here, and its binder answers every later bind of this intent.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service.getClass()), service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work, and delivers every started service intent, until nothing is left. */
    void run() {
        ShadowApplication shadow = shadowOf(app());
        idle();
        // An intent delivered here may start others. The idle after each one lets the loop pick
        // them up before it ends.
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            // Robolectric lists the screens' binds with the started services; a bind starts nothing
            if (!intent.filterEquals(playerBind) && !intent.filterEquals(cacheBind)) {
                deliver(intent);
                idle();
            }
        }
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        try {
            // Needs an explicit component. An implicit intent ends in a NullPointerException here.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = started.get(cls);
            if (service == null) {
                // Built at the first intent and kept, so later intents reach the same instance.
                service = (Service) Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                started.put(cls, service);
            }
            if (service instanceof IntentService) {
                // Protected, so it is called through reflection, synchronously on this thread
                // rather than on the service's worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Start ids count up across all services.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot deliver " + intent, e);
        }
    }

    /** The actions (last part) of the intents delivered to the service, in order. */
    List<String> actionsTo(Class<?> service) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : delivered) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // E.g. an action ending in ".LOAD" gives "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /** The last intent delivered to the service; null when none was. */
    Intent lastTo(Class<?> service) {
        for (int i = delivered.size() - 1; i >= 0; i--) {
            if (delivered.get(i).getComponent().getClassName().equals(service.getName())) {
                return delivered.get(i);
            }
        }
        return null;
    }

    /** The row's context menu item of the group, as a long press builds it; null when absent. */
    static MenuItem rowMenuItem(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Needs the row to be laid out; a position without a view holder throws here.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Gives or refuses the app the right to modify system settings, which setting a sound needs. */
    static void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the check fail rather than fall back to the default.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The texts of each row the list shows, laid out as on screen. */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows laid out on screen, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    // Empty and hidden texts are skipped, e.g. "Tone A 440 Hz | A one second sine
                    // tone, stored with the app".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
