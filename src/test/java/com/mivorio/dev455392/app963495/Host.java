/*
 * bindAudioService builds a single AudioService, registers its binder for every bind to that
 * component, and keeps it in a static field. runStartedServices sends AudioService start intents
 * to that same instance, so bindAudioService must be called first whenever such an intent can
 * occur. Any other started service is built fresh for each intent. After each intent the main
 * looper is idled, so services started as a result are picked up in the same call.
 */
package com.mivorio.dev455392.app963495;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// Does the system's part under Robolectric: binds the screens to a real AudioService and runs the services
// that the app starts
public final class Host {
    /**
     * Each bind call replaces this instance; the routing in runStartedServices depends on it being
     * set.
     */
    private static AudioService audioService;

    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The binder from onBind(null) is what every bindService call for this component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        return audioService;
    }

    // Runs each started service's intent, including the ones these start, until none is left; returns their actions
    public static List<String> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            Class<?> type;
            try {
                // Started intents must name an explicit component; a class that cannot be found
                // fails the test with an AssertionError.
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == AudioService.class) {
                // The intent goes to the bound instance rather than a new one, so the screens and
                // the started commands share state; flags 0, startId 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // IntentServices handle the intent synchronously on the test thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idling lets posted work run; any service it starts is taken by the next pass of the
            // loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This runs pending main-thread work even when no service was started.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }
}
