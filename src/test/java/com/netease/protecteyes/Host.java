package com.netease.protecteyes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting and stopping services: Robolectric only records startService and
 * stopService, so this creates each requested service once, delivers every start intent to it and
 * destroys it when it is stopped.
 */
public class Host {
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** A network of the given ConnectivityManager type, for ShadowConnectivityManager.setNetworkInfo. */
    public static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Destroys every running service, as the system does when the process ends. */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Waits up to 15 s for background work, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
