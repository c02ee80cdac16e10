package com.belvivio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.ui.primary.EmailSignup;
import com.belvivio.ui.primary.Login;
import com.belvivio.ui.primary.RecentConversations;
import com.belvivio.ui.primary.Signup;
import com.belvivio.ui.primary.UploadToVault;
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
    /**
     * Screens in the order they were started; top() walks this list backwards.
     */
    private static final List<Activity> started = new ArrayList<>();
    private static final List<Intent> asked = new ArrayList<>();

    private Screens() {
    }

    /** Starts the launcher activity of the manifest, the way the system starts the app. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Cleared only here, so top() and asked() cover the screens since this launch.
        started.clear();
        asked.clear();
        return start(launcher);
    }

    public static Activity start(Intent intent) throws Exception {
        // The intent must name a component; its class is loaded by name.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, as a real start
        // would.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        started.add(activity);
        return activity;
    }

    /**
     * Runs the main looper and starts what the screens ask for until done holds, or if done is null until nothing new
     * has happened for 1.5 s (20 s at most); returns the screen on top.
     */
    public static Activity run(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // Reset only when a screen starts. With done null, the loop therefore ends 1.5 s after the
        // last start: a screen started at 3 s ends the run near 4.5 s.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline
                && (done == null ? System.currentTimeMillis() - quietSince < 1500 : !done.getAsBoolean())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the looper's clock moves on (layout passes run)
            List<Intent> next = newlyAsked();
            for (Intent intent : next) {
                asked.add(intent);
                start(intent);
                quietSince = System.currentTimeMillis();
            }
            if (next.isEmpty()) {
                // Sleeps only on rounds that started nothing, leaving background threads time to
                // finish.
                Thread.sleep(20);
            }
        }
        // Runs whatever the last round left queued on the looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a given done can fail. With done null, reaching the 20 s limit just returns the top
        // screen.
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
                // getNextStartedActivity hands out the latest first, so inserting at 0 restores
                // the order of asking. Intents without a component are consumed and never started.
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
        // The message names the screen that is on top instead, or "null".
        assertTrue(String.valueOf(login), login instanceof Login);
        // The activity can be up before its fields are inflated.
        waitFor(() -> login.findViewById(R.id.username) != null);
        return (Login) login;
    }

    /** From the launcher's Login, signs up by email (not by phone) with the address; returns the Signup form. */
    public static Signup emailSignup(String email) throws Exception {
        launchLogin().findViewById(R.id.signup).performClick();
        dialog().findViewById(R.id.manual_entry_button).performClick();
        run(() -> top() instanceof EmailSignup);
        ((EditText) top().findViewById(R.id.email)).setText(email);
        top().findViewById(R.id.process).performClick();
        return (Signup) run(() -> top() instanceof Signup);
    }

    /** Fills the Signup form (the password twice). */
    public static void fillSignup(Signup signup, String username, String firstname, String lastname, String password) {
        ((EditText) signup.findViewById(R.id.username)).setText(username);
        ((EditText) signup.findViewById(R.id.firstname)).setText(firstname);
        ((EditText) signup.findViewById(R.id.lastname)).setText(lastname);
        ((EditText) signup.findViewById(R.id.password)).setText(password);
        ((EditText) signup.findViewById(R.id.password2)).setText(password);
    }

    /** Types the username and password into Login and taps Log In. */
    public static void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.process).performClick();
    }

    /** Shares the file into the app from another app (UploadToVault) and taps Save. */
    public static void share(Uri file) throws Exception {
        Activity upload = start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), UploadToVault.class)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, file));
        tap(upload.getWindow().getDecorView(), "Save");
    }

    /** Taps the view showing the text (an item of a list or sheet, or the clickable view around the text). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        // Walks up from the text. An item inside an AdapterView is clicked as a list item;
        // otherwise the first clickable ancestor is clicked. If none is found, the text view
        // itself gets the click.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (v.isClickable()) {
                view = v;
                break;
            }
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the info button of the row that shows the text (a file or folder of the vault, an event). */
    public static void info(View root, String text) {
        View row = find(root, text);
        while (row.findViewById(R.id.collection_item_info) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.collection_item_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the long-clickable view around the text. */
    public static void press(View root, String text) {
        View view = find(root, text);
        // Stops at the root if nothing on the way is long-clickable, and long-presses the root.
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text is the given one. */
    public static TextView find(View root, String text) {
        TextView found = findIn(root, text);
        assertTrue("\"" + text + "\" is not shown in " + texts(root), found != null);
        return found;
    }

    private static TextView findIn(View view, String text) {
        // Hidden and gone subtrees are skipped. The match is on trimmed text, and the first in
        // depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findIn(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The content of the latest dialog, which must be showing, once laid out. */
    public static View dialog() {
        // Gives the dialog 50 ms of looper time to show and lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Types the password into the password dialog (PasswordCheck's) and taps OK. */
    public static void password(String password) {
        ((EditText) dialog().findViewById(R.id.password_entry)).setText(password);
        tap(dialog(), "OK");
    }

    /** Whether a dialog shows the text now (to wait for one that may not show yet). */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks once and does not wait; meant to be used inside waitFor or tick.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Runs the screens until the home screen is on top with its list loaded (rows, or the empty list's message); returns it. */
    public static RecentConversations home() throws Exception {
        run(() -> top() instanceof RecentConversations && loaded(top().findViewById(R.id.list)));
        return (RecentConversations) top();
    }

    /** Pulls the home list down to refresh it; returns the home screen once it has loaded again. */
    public static RecentConversations refresh(Activity home) throws Exception {
        pull(home.getWindow().getDecorView());
        return home();
    }

    /**
     * Opens the home screen's drawer from its toolbar and picks the item; returns the screen the item opens, once loaded
     * (the home screen when the item opens a dialog).
     */
    public static Activity drawer(Activity home, String item) throws Exception {
        // Taken before opening the drawer, so a newly shown dialog also ends the run even when the
        // home screen stays on top.
        Dialog before = ShadowDialog.getLatestDialog();
        openDrawer(home, item);
        Activity next = run(() -> top() != home || ShadowDialog.getLatestDialog() != before);
        settle();
        // When the item left the home screen on top, waits for its list to load again.
        return next instanceof RecentConversations ? home() : next;
    }

    /** Runs the main looper until no HTTP request is queued or running and the screens have handled every answer. */
    public static void settle() throws InterruptedException {
        // A private static field of ConclaveHTTPClient. It is read once, so it must be the one
        // executor that every request uses.
        ThreadPoolExecutor http = ReflectionHelpers.getStaticField(ConclaveHTTPClient.class, "executor");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty executor is not enough: the answers posted back to the main looper must
            // also have been handled.
            return http.getActiveCount() == 0 && http.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** The texts of the screen's list. */
    public static List<String> list(Activity screen) {
        return texts(screen.findViewById(R.id.list));
    }

    /** Whether the list shows its rows or its empty message, not "Loading...". */
    public static boolean loaded(View list) {
        return list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0 && !texts(list).contains("Loading...");
    }

    /** Opens the home screen's drawer from its toolbar and picks the item (also a line of the account header). */
    public static void openDrawer(Activity home, String item) throws Exception {
        settle(); // the account header is filled from the answers of the home screen's requests
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation button
            }
        }
        // the drawer slides open as it is drawn (which Robolectric does not do): end the slide
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        // an item below the fold is laid out once the drawer's list scrolls to it
        Drawer items = ReflectionHelpers.getField(home, "navDrawer");
        for (IDrawerItem<?, ?> drawerItem : items.getDrawerItems()) {
            if (drawerItem instanceof Nameable && item.equals(((Nameable<?>) drawerItem).getName().getText(home))) {
                // Scrolls to every item with that name; the last one wins.
                items.getRecyclerView().scrollToPosition(items.getPosition(drawerItem));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        tap(home.getWindow().getDecorView(), item);
    }

    /** Taps the tab of the screen's tabs, and lets the pager slide to it. */
    public static void tab(Activity screen, String tab) {
        tap(screen.findViewById(R.id.tabLayout), tab);
        // One second of looper time for the pager's slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the search of the screen's toolbar and types the query; an empty query clears and closes the search. */
    public static void search(Activity screen, String query) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search view exists only once expanded. setQuery with false types the query without
        // submitting it.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        if (query.isEmpty()) {
            item.collapseActionView();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches the picker (once its contacts have loaded: their answer would replace the search's) and taps the user found. */
    public static void pick(Activity picker, String name) throws InterruptedException {
        View list = picker.findViewById(R.id.list);
        waitFor(() -> loaded(list));
        search(picker, name);
        waitFor(() -> texts(list).contains(name));
        tap(list, name);
    }

    /** Like waitFor, with the main looper's clock moving on, so that the screens' timed retries (polls) come due. */
    public static void tick(BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            // Each round moves the looper clock 250 ms here, plus waitFor's own 10 ms. Retries
            // posted with a delay then run well before the 20 s real-time limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    /** Runs the main looper (the answers of background work) until done holds; 20 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The looper clock moves 10 ms per round, roughly keeping pace with the 10 ms sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
            // Finishing screens are skipped. The result is null when no unfinished screen was
            // started since launch.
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
            // An empty field counts as its hint, which is what a person sees. Blank texts are left
            // out.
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
        // A view that was never laid out is measured and laid out at the display size first, since
        // a 0-sized bitmap cannot be made.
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
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Pulls down the list under the view to refresh it, and runs the screens until it has refreshed. */
    public static void pull(View root) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        // setRefreshing does not call the listener. The private listener is read and called
        // directly, as a pull would call it, and the screen's own code then turns refreshing off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        settle();
    }

    /** Presses the button of the showing dialog. */
    public static void button(String text) {
        Button button = buttonIn(dialog(), text);
        assertTrue("no button \"" + text + "\" in " + texts(dialog()), button != null);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button buttonIn(View view, String text) {
        // isShown also requires every ancestor to be visible. Matching ignores case, so "ok" finds
        // a button shown as "OK".
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = buttonIn(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands the result of the finished screen to the screen that started it for a result, as Android does. */
    public static void result(Activity finished, Activity caller) {
        // The finished screen's own intent identifies the request, so it must be the intent the
        // caller started it with.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen of the class that the screens asked for last, or null. */
    public static Intent asked(Class<? extends Activity> screen) {
        for (int i = asked.size() - 1; i >= 0; i--) {
            // The latest request for the class wins. Every entry has a component, since newlyAsked
            // drops those without one.
            if (asked.get(i).getComponent().getClassName().equals(screen.getName())) {
                return asked.get(i);
            }
        }
        return null;
    }
}
