package com.renvator.myjoxko;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.renvator.myjoxko.activities.SplashScreenActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.Backend;

/**
 * The app's host under Robolectric, standing in for the Android device: it starts the app from its launcher
 * activity and hands every activity that the app starts to Robolectric as Android would (a back stack, the
 * result of a finished activity handed back to the one that asked for it, FLAG_ACTIVITY_CLEAR_TOP), with the
 * backend replacement (stubs/backend) running where API_URL points. Intents meant for other apps (share, contacts,
 * camera, ...) are kept in {@link #external}. As a JUnit rule (@Rule), it resets the backend before each test and
 * stops the app after it.
 */
public class AppHost extends ExternalResource {

    public final Backend backend;
    public final List<Intent> external = new ArrayList<>();
    /** Called with each activity once it is shown, and again just before it is destroyed. */
    public Consumer<Activity> onShown = activity -> { };

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen parent;
        IntentForResult started;
        boolean resumed;
    }

    private final List<Screen> stack = new ArrayList<>();

    public AppHost() {
        try {
            backend = Backend.startForTests();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() throws Exception {
        backend.reset();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Starts the app from its launcher activity. */
    public AppHost start() {
        startActivity(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        step();
        return this;
    }

    /** Starts an activity as the launcher would (no parent awaits its result). */
    public void startActivity(Intent intent) {
        IntentForResult started = new IntentForResult(intent, -1);
        launch(started, null);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until the activity on top is of the given class, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> activityClass) {
        waitUntil(() -> activityClass.isInstance(top()));
        return (T) top();
    }

    /** Runs the app until an alert dialog is shown, and returns it; the next call waits for a newer one. */
    public AlertDialog nextDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** The message of the next alert dialog. */
    public String nextMessage() {
        return shadowOf(nextDialog()).getMessage().toString();
    }

    /** Presses the positive button of the next alert dialog, and returns its message. */
    public String confirmNextDialog() {
        AlertDialog dialog = nextDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the app (its main looper, the activities it starts and finishes) until the condition holds. */
    public void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; the top activity is " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper, launches what was started, and closes what finished, until nothing changes. */
    public void step() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands the started activities back last first: take them all, then launch them in order
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                started.add(0, next);
            }
            Screen parent = stack.isEmpty() ? null : stack.get(stack.size() - 1); // the one that started them
            for (IntentForResult intent : started) {
                launch(intent, parent);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                if (screen.controller.get().isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
        }
    }

    /** Destroys every activity left, which ends their background loops. */
    public void stop() {
        while (!stack.isEmpty()) {
            Screen screen = stack.get(stack.size() - 1);
            screen.controller.get().finish();
            close(screen);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(IntentForResult started, Screen parent) {
        Intent intent = started.intent;
        Class<? extends Activity> activityClass = appActivity(intent);
        if (activityClass == null) {
            external.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (activityClass.isInstance(stack.get(i).controller.get())) {
                    parent = stack.get(i).parent;
                    while (stack.size() > i) {
                        Screen above = stack.get(stack.size() - 1);
                        above.controller.get().finish();
                        close(above);
                    }
                    break;
                }
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Screen screen = new Screen();
        screen.started = started;
        screen.parent = parent;
        screen.controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(screen);
        screen.controller.setup();
        screen.resumed = true;
        if (below != null) {
            below.controller.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        onShown.accept(screen.controller.get());
    }

    private void close(Screen screen) {
        Activity activity = screen.controller.get();
        onShown.accept(activity);
        boolean wasTop = top() == activity;
        boolean wasResumed = screen.resumed;
        stack.remove(screen);
        if (wasResumed) {
            screen.controller.pause();
        }
        if (screen.parent != null && stack.contains(screen.parent) && screen.started.requestCode >= 0) {
            shadowOf(screen.parent.controller.get()).receiveResult(screen.started.intent,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Screen newTop = stack.get(stack.size() - 1);
            if (!newTop.resumed && !newTop.controller.get().isFinishing()) {
                newTop.controller.restart().resume();
                newTop.resumed = true;
            }
        }
        if (wasResumed) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
