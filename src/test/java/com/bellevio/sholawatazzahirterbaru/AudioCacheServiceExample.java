/*
 * Drives AudioCacheService under Robolectric. start creates the service with AsyncTask work run
 * inline, and send calls onStartCommand and then settle. settle keeps idling loopers and launching
 * every service the code asked to start until none is left. intent turns each command-line word
 * into an AudioCache action intent, and each broadcast from AudioCache, plus AudioCacheSaver at
 * destroy, is printed as one line.
 */
package com.bellevio.sholawatazzahirterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start. Robolectric stands in for Android: this builds AudioCacheService, binds to it and
 * sends it one start intent per item of the system property intents, handing every service that
 * it starts its intent as Android would, and prints the AudioCache broadcasts as they arrive.
 * Run it with: mvn test -Dtest=AudioCacheServiceExample -Dintents="START DOWNLOAD=http://..."
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    static final String PACKAGE = "com.bellevio.sholawatazzahirterbaru.";

    @Test
    public void run() throws Exception {
        final BroadcastReceiver printer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the package prefix, so the printed action begins with
                // AudioCache.broadcast.
                final StringBuilder line = new StringBuilder("  ").append(intent.getAction().substring(PACKAGE.length()));
                final Bundle extras = intent.getExtras();
                // Each extra key is cut after its last dot, so a key ending extra.FROM_URI prints
                // as FROM_URI.
                for(String key : extras.keySet()) line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                System.out.println(line);
            }
        };
        listen(printer, "AudioCache", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED");
        final ServiceController<AudioCacheService> controller = start();
        // The binder's service is cast straight to CacheStore, so the service object itself is
        // expected to be the store.
        final CacheStore store = (CacheStore)((LocalBinder<?>)controller.get().onBind(new Intent())).getService();

        final Set<String> named = new LinkedHashSet<>();
        // Without the intents property, the run sends only START.
        for(String item : System.getProperty("intents", "START").trim().split("\\s+")) {
            System.out.println("> " + item);
            final Intent intent = intent(item);
            // The LinkedHashSet lists each URI once, in the order it was first named, for the
            // summary below.
            if(intent.hasExtra(PACKAGE + "extra.FROM_URI")) named.add(intent.getStringExtra(PACKAGE + "extra.FROM_URI"));
            send(controller.get(), intent);
        }
        for(String uri : named) System.out.println(uri + ": " + store.getItemStatus(uri) + " " + store.getItemFilePath(uri));

        System.out.println("> destroy");
        // Registered before destroy so that any AudioCacheSaver broadcast caused by destroy gets
        // printed.
        listen(printer, "AudioCacheSaver", "SAVED", "ERROR");
        controller.destroy();
        settle();
    }

    /** Creates the service as Android does, with AsyncTasks run in turn so that settle sees them. */
    @SuppressWarnings("deprecation")
    static ServiceController<AudioCacheService> start() {
        // AsyncTask work then runs on the calling thread at once, leaving only its posted results
        // for the looper idles in settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** An item is ACTION or ACTION=value[,overwrite][,autoplay]. */
    static Intent intent(String item) {
        final String[] parts = item.split("=", 2);
        final Intent intent = new Intent(PACKAGE + "AudioCache.action." + parts[0]);
        if(parts.length > 1) {
            final String[] values = parts[1].split(",", -1);
            intent.putExtra(PACKAGE + (parts[0].endsWith("_CACHE") ? "extra.FILENAME" : "extra.FROM_URI"), values[0]);
            for(int i = 1; i < values.length; i++) intent.putExtra(PACKAGE + "extra." + values[i].toUpperCase(), true);
        }
        return intent;
    }

    static void send(Service service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Hands each started service its intent, then waits for all loopers until none is started. */
    static void settle() throws Exception {
        Intent started;
        do {
            // Idles every looper, then the main one again, so that broadcasts and results queued
            // by the work just done are delivered.
            for(Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls; this pops the next recorded intent so
            // that the loop can run that service itself.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if(started != null) {
                // Creates the named service with its intent and starts it; the next pass idles the
                // loopers again so the work it queued can run.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
            }
        } while(started != null);
    }

    private static void listen(BroadcastReceiver receiver, String sender, String... actions) {
        final IntentFilter filter = new IntentFilter();
        for(String action : actions) filter.addAction(PACKAGE + sender + ".broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
