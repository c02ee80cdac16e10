package com.belvivio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.belvivio.ui.primary.Login;
import com.belvivio.ui.primary.RecentConversations;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.sygnul.sygnul.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's screens under Robolectric as Android would: starts each activity the screens start, and runs the main
 * looper while the background work (native library loading, HTTP requests) finishes.
 */
public final class Screens {
    private static final List<Activity> started = new ArrayList<>();
    private static final List<Intent> asked = new ArrayList<>();

    private Screens() {
    }

    /** Starts the launcher activity of the manifest, the way the system starts the app. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started.clear();
        asked.clear();
        return start(launcher);
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        started.add(activity);
        return activity;
    }

    /**
     * Runs the main looper and starts what the screens ask for (the home screen RecentConversations belongs to later
     * jobs and is only recorded) until done holds, or if done is null until nothing new has happened for 1.5 s (20 s at
     * most); returns the screen on top.
     */
    public static Activity run(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline
                && (done == null ? System.currentTimeMillis() - quietSince < 1500 : !done.getAsBoolean())) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> next = newlyAsked();
            for (Intent intent : next) {
                asked.add(intent);
                if (!intent.getComponent().getClassName().equals(RecentConversations.class.getName())) {
                    start(intent);
                }
                quietSince = System.currentTimeMillis();
            }
            if (next.isEmpty()) {
                Thread.sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (done != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("timed out; top " + top() + ", dialog: " + (dialog == null ? "" : texts(dialog.getWindow().getDecorView())),
                    done.getAsBoolean());
        }
        return top();
    }

    /** The screens asked for and not yet taken (by this or by run), in the order they were asked for; none is started. */
    public static List<Intent> newlyAsked() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> next = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null) {
                next.add(0, intent); // the latest comes first
            }
        }
        return next;
    }

    /** The screens run asked for since the launch, in the order they were asked for. */
    public static List<Intent> asked() {
        return asked;
    }

    /** The launcher, run until the Login screen shows its fields. */
    public static Login launchLogin() throws Exception {
        launch();
        final Activity login = run(null);
        assertTrue(String.valueOf(login), login instanceof Login);
        waitFor(() -> login.findViewById(R.id.username) != null);
        return (Login) login;
    }

    /** Types the username and password into Login, taps Log In and runs until Login answers: a dialog, or the home screen asked for. */
    public static void logIn(Activity login, String username, String password) throws Exception {
        final Intent before = homeAsked();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.process).performClick();
        run(() -> dialog() != null || homeAsked() != before);
    }

    /** Runs until the screens ask for the home screen RecentConversations (run only records it), starts it and runs it until quiet. */
    public static RecentConversations startHome() throws Exception {
        run(() -> homeAsked() != null);
        RecentConversations home = (RecentConversations) start(homeAsked());
        run(null);
        return home;
    }

    private static Intent homeAsked() {
        Intent home = null;
        for (Intent intent : asked) {
            if (intent.getComponent().getClassName().equals(RecentConversations.class.getName())) {
                home = intent;
            }
        }
        return home;
    }

    /** Opens the home screen's drawer, scrolls to the item of that name and taps it. */
    public static void tapDrawerItem(RecentConversations home, String name) throws Exception {
        Drawer drawer = ReflectionHelpers.getField(home, "navDrawer");
        drawer.openDrawer();
        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (item instanceof Nameable && name.equals(((Nameable) item).getName().getText(home))) {
                drawer.getRecyclerView().scrollToPosition(drawer.getPosition(item));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = drawer.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    /** The latest dialog if it is showing and is not a progress dialog, else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** The texts of the latest dialog (none when no dialog shows). */
    public static List<String> dialogTexts() {
        return dialog() == null ? new ArrayList<String>() : texts(dialog().getWindow().getDecorView());
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the latest dialog and lets it handle the tap. */
    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the answers of background work) until done holds; 20 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until a callback has set the answer; returns it. */
    public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** The last started screen that has not finished. */
    public static Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return null;
    }

    /** The texts a person sees on the view: shown texts, and the hints of empty fields. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.toString().trim().length() > 0) {
                texts.add(shown.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view as it is laid out on the screen into a PNG file. */
    public static void savePng(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
