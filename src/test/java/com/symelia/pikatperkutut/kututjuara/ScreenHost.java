/*
 * Gives the screen tests one application in which the audio service and the cache service exist
 * once each and are already bound. It then runs by hand the work that the screens leave queued.
 * Services are created on demand and kept by class name, so the test and the screen both talk to
 * the same instance. settle idles the main looper and then hands each service intent Robolectric
 * recorded to that instance, repeating until none is left. The static helpers lay out a screen's
 * list, read text and resource ids, and get or set a screen's field by its type.
 */
package com.symelia.pikatperkutut.kututjuara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app's host in Robolectric: binds its services, starts a screen and runs what it starts. */
final class ScreenHost {
    /**
     * started keeps every intent that settle took from the queue, binds included, so tests can
     * check afterwards what was requested.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final List<Intent> started = new ArrayList<>();
    private final Intent audioBind = new Intent("com.symelia.pikatperkutut.kututjuara.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    /**
     * One instance per class name, so an intent met later in settle reaches the same service the
     * constructor bound.
     */
    private final Map<String, Service> services = new HashMap<>();

    ScreenHost() {
        // Every media source reports a 100000 ms duration with no preparation delay. This is why
        // the screen tests expect a seek bar maximum of 100000 and a total time of "1:40" (100 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        // The audio service is bound by component alone, so any bind intent that names
        // AudioService gets its binder. The cache service is bound only for the exact cacheBind
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cacheService.onBind(cacheBind));
    }

    /**
     * Builds and creates the service on first request and then returns the cached one. A class
     * name that does not load fails the test with an AssertionError.
     */
    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume. settle then runs the service
        // work that this startup queued.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper and hands every started service its intent, until nothing is left (the screens' binds show there too). */
    void settle() {
        // The 50-round cap ends the loop even if services keep starting one another. Each round
        // idles the looper first, so work posted by the previous service runs before the next
        // intent is taken.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            started.add(intent);
            // filterEquals compares action, data, type, class and categories but not extras.
            // Intents matching the two binds are recorded and skipped, since those services were
            // already wired up in the constructor.
            if (intent.filterEquals(cacheBind) || intent.filterEquals(audioBind)) {
                continue;
            } else if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called through reflection. This runs the
                // IntentService's work synchronously instead of on its worker thread.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } else {
                // The round number serves as the start id.
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    static RecyclerView rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring exactly 480 by 4000 and laying out makes the RecyclerView create child views.
        // The tall height lets every row of these lists get a view, so child i is row i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    static String text(View view, int id) {
        // The view with that id must be a TextView, otherwise the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int resource(Activity activity, String name, String type) {
        // Returns 0 when no resource of that name and type exists in the app's package.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /** The screen's field of the given type: the screens name their fields differently. */
    static <T> T field(Object screen, Class<T> type) {
        try {
            // Only fields declared on the screen's own class are searched, and the type must match
            // exactly. The first such field is returned, so a screen with two fields of that type
            // gives the first one found.
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return type.cast(field.get(screen));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + type.getSimpleName() + " field in " + screen.getClass().getSimpleName());
    }

    /**
     * Uses the same lookup as field(). The first field whose declared type is exactly the given
     * type gets the value, and a screen without one fails the test.
     */
    static void setField(Object screen, Class<?> type, Object value) {
        try {
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(screen, value);
                    return;
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + type.getSimpleName() + " field in " + screen.getClass().getSimpleName());
    }
}
