package jp.co.taltaza.parkksbapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiStandIn;

/** Runs the app the way its users do, under Robolectric, against the API stand-in in stubs/. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * The API stand-in, started on this machine and emptied of what earlier tests sent. Also installs the
     * manifest's content providers (FirebaseInitProvider), as Android does before the app starts and Robolectric
     * does not.
     */
    public static ApiStandIn server() {
        installProviders();
        androidContentHandlers();
        ApiStandIn server = ApiStandIn.start();
        server.reset();
        return server;
    }

    /** As on Android, URL.getContent() answers the response's stream, where the JDK would decode an image itself. */
    private static void androidContentHandlers() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // Set once per JVM, by the first sandbox.
        }
    }

    @SuppressWarnings("unchecked")
    public static void installProviders() {
        FirebaseApp.clearInstancesForTest();
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the app's threads and AsyncTasks work, and the main looper's clock run with real time, until the
     * condition holds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no thread runs the app's code or an AsyncTask any more, and lets the main looper take their results: run after
     * each test, so that no late result reaches the next test's setup.
     */
    public static void finishBackgroundWork() {
        idleUntil("the app's background work", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(thread -> thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("jp.co.taltaza.")
                                || frame.getClassName().startsWith("mylib.")
                                // an AsyncTask still handing its result to the main looper
                                || frame.getClassName().startsWith("android.os.AsyncTask"))));
        ShadowLooper.idleMainLooper();
    }

    /** Starts an activity from an intent as the system would, through create, start and resume. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(new Intent(app(), type));
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextStartedActivity() {
        idleUntil("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the next activity the app starts and starts it. */
    public static <T extends Activity> T followNextActivity() {
        return launch(nextStartedActivity());
    }

    /** Waits for a dialog to show and returns it. */
    public static Dialog waitForDialog() {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees in a dialog. */
    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts a person sees on a screen. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
