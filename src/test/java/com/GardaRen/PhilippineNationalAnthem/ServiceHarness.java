package com.GardaRen.PhilippineNationalAnthem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates an AudioCacheService as Android would, records the AudioCache broadcasts it sends and
 * hands each service it starts on to that service.
 */
class ServiceHarness {
    /**
     * Prefix of every extra key, so tests write EXTRA + "FROM_URI" and the like.
     */
    static final String EXTRA = "com.GardaRen.PhilippineNationalAnthem.extra.";
    static final String BROADCAST = "com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Built with onCreate already run. Each harness gets its own instance, while all harnesses
     * share one Application.
     */
    final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceHarness() {
        IntentFilter filter = new IntentFilter();
        // Only the names listed are recorded. A broadcast under any other name is ignored by
        // names(), last() and statuses().
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Senders add CATEGORY_DEFAULT, and an Intent matches a filter only if the filter holds
        // all of the Intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the shared Application, so every harness also records the
        // broadcasts of other harnesses' services.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** An Intent for the action ...AudioCache.action.NAME. */
    static Intent action(String name) {
        return new Intent("com.GardaRen.PhilippineNationalAnthem.AudioCache.action." + name);
    }

    void start(Intent intent) {
        // Flags 0 and startId 1 stand for a first plain start. idle() then runs the queued work
        // and delivers the broadcasts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Hands the next Intent that the service started to a new instance of the class named. */
    void handOn(Class<? extends Service> cls) {
        // Fails the test if the next started Intent targets some other class than the one
        // expected.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // startCommand runs onStartCommand as Android would. For an IntentService, that queues
        // onHandleIntent on its worker looper, which idle() then drains.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
    }

    static void idle() {
        // Worker loopers are drained before the main one, so broadcasts sent by background work
        // are already queued when the main looper delivers them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the AudioCache broadcasts received, prefix left out. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, an action ending in AudioCache.broadcast.SAVED gives SAVED.
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    /**
     * Scans every recorded broadcast and keeps the latest match. Returns null when none has
     * arrived.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    /** The statuses that STATUS_CHANGE broadcasts gave for the URI, in order. */
    List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The URI is read from each STATUS_CHANGE's FILE extra and the status from its STATUS
            // extra.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
