package com.dalvevo.alatfal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app under Robolectric, its host here: the launcher activity, with the host's part done and no more.
 * The host creates the real services and hands the activity their binders, delivers each intent the app starts to its
 * service, idles the main looper and stands in for media decoding (every clip lasts {@link #CLIP_MS}).
 * Run it with the README's start command; tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final int CLIP_MS = 150000;

    private static final Map<String, Service> services = new HashMap<>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private static int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Audio626283 activity = launch().get();
        System.out.println("Activity: " + activity.getTitle());
        ListAdapter adapter = activity.recyclerView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Track " + (i + 1) + ": " + item.title + " - " + item.description + " [" + item.type + "] " + item.url);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Shows: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/Audio626283.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static CharSequence text(Audio626283 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** Starts the launcher activity with the real services bound, and settles what it started. */
    static ActivityController<Audio626283> launch() {
        services.clear();
        bindIntents.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        bind(AudioService.class, "com.dalvevo.alatfal.audio.action.START");
        bind(AudioCacheService.class, "com.dalvevo.alatfal.AudioCache.action.START");
        ActivityController<Audio626283> controller = Robolectric.buildActivity(Audio626283.class).setup();
        settle();
        return controller;
    }

    private static void bind(Class<? extends Service> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
    }

    /** The running instance of a service, created on first use as Android would. */
    static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.buildService(serviceClass).create().get()));
    }

    /** Delivers each intent the app started to its service and runs what the main and the services' loopers hold, until all is quiet. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 5; quiet++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    try {
                        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                ShadowLooper.idleMainLooper();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
