/*
 * Keeps one ServiceController per service class name, created on first use by controller and
 * shared by get, bindable and await. bindable registers a binder for a bind intent with the shadow
 * application and remembers that intent, so await does not also deliver it as a start. await is
 * the test loop: each pass hands every queued started intent to its service's onStartCommand,
 * advances the main looper by 10 ms, then checks the condition, failing after about 10 s. destroy
 * ends every service created so far.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: one running instance per service
 * class, which answers bindService with its own binder and gets every intent started for it.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric lists bind intents among the started ones; these are not handed on. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    <S extends Service> S get(Class<S> type) {
        // Creates the service on first request without starting it.
        return type.cast(controller(type.getName()).get());
    }

    /** Lets a bindService with an intent like this one reach the running instance's binder. */
    <S extends Service> S bindable(Class<S> type, String action) {
        S service = get(type);
        Intent intent = new Intent(action, null, app, type);
        // FilterComparison compares action, data, type, component and categories but not extras,
        // so any later bind with the same action and class matches.
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind runs once here, and every later bind with a matching intent receives that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    private ServiceController<? extends Service> controller(String name) {
        // Keyed by class name because a started intent names its service only through its
        // component's class name.
        return running.computeIfAbsent(name, key -> {
            try {
                Class<? extends Service> type = Class.forName(key).asSubclass(Service.class);
                return Robolectric.buildService(type).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands on started intents and runs the main looper until done holds (10 s at most). */
    void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed once; each pass also sleeps 10 ms of real time.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    // Every start is delivered with flags 0 and start id 1.
                    controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
                }
            }
            // The clock moves on too, so that frames lay out the views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    void destroy() {
        running.values().forEach(ServiceController::destroy);
    }
}
