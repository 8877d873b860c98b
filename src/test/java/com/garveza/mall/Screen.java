/*
 * Test helper that finds views by the text or hint they show, clicks or types into them, and runs
 * the main looper so work posted to the UI thread happens. A Screen wraps one activity: start
 * builds MallActivity and keeps its controller so open can deliver new intents, while the plain
 * constructor wraps any activity, such as the map. Lookups search the topmost showing dialog if
 * there is one, otherwise the activity. Each click settles the looper before returning. Stored
 * state is read back through a new LocalMallRepository on the activity.
 */
package com.garveza.mall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: finds what is shown by its text and clicks it. */
final class Screen {
    final Activity activity;
    /**
     * Only start sets this, and open needs it, so a Screen built with the constructor cannot take
     * new intents.
     */
    ActivityController<MallActivity> controller;

    Screen(Activity activity) { this.activity = activity; settle(); }

    static Screen start() { return start(null); }

    static Screen start(Intent intent) {
        ActivityController<MallActivity> controller = Robolectric.buildActivity(MallActivity.class, intent).setup();
        Screen screen = new Screen(controller.get());
        screen.controller = controller;
        return screen;
    }

    Screen open(Intent intent) { controller.newIntent(intent); settle(); return this; }

    /** Lets background work finish and runs what it posted to the UI thread. */
    static void settle() {
        // Five rounds of idling the main looper, with short sleeps between them, give background
        // threads time to post their results.
        for (int i = 0; i < 5; i++) { shadowOf(Looper.getMainLooper()).idle(); pause(10); }
    }

    static void waitUntil(BooleanSupplier condition) {
        // Allows up to 1000 rounds of 20 ms each, about 20 seconds of sleeping, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            pause(20);
        }
        fail("Timed out waiting for the screen");
    }

    private static void pause(long millis) {
        // Restores the interrupt flag that catching the exception cleared.
        try { Thread.sleep(millis); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }

    /** The topmost showing dialog, or the activity's own content. */
    View root() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks back from the last shown dialog, so the newest one still showing wins. Dismissed
        // dialogs can remain in the list, hence the isShowing check.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /** Draws the laid-out activity as the display would, which also starts what its views load on drawing. */
    Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap refuses a zero width or
        // height.
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        return image;
    }

    boolean dialogShowing() { return root() != activity.getWindow().getDecorView(); }

    static View find(View view, String text, boolean exact) {
        // Views that are not visible are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            CharSequence hint = ((TextView) view).getHint();
            // Exact matching compares the whole text, or an input field's hint; loose matching
            // only checks that the text contains the string. The search is depth-first in child
            // order, so the first match wins.
            if (exact ? shown.equals(text) || (view instanceof EditText && hint != null && hint.toString().equals(text)) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean shows(String text) { return find(root(), text, false) != null; }

    Screen waitFor(String text) { waitUntil(() -> shows(text)); return this; }

    /** Clicks the view showing this exact text, or the nearest parent that takes the click. */
    Screen click(String text) {
        View view = find(root(), text, true);
        assertNotNull("Nothing shows " + text, view);
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
        return this;
    }

    /** The input field under this label. */
    EditText field(String hint) {
        View field = find(root(), hint, true);
        assertNotNull("No field " + hint, field);
        while (!(field instanceof EditText)) {
            ViewGroup parent = (ViewGroup) field.getParent();
            // Labels sit before their inputs, so this steps through following siblings until it
            // reaches an input field. A field matched by its own hint is returned at once.
            field = parent.getChildAt(parent.indexOfChild(field) + 1);
        }
        return (EditText) field;
    }

    Screen type(String hint, String value) { field(hint).setText(value); return this; }

    Screen tab(String name) { return click(name); }

    /** The error a form shows on the field with this label. */
    String fieldError(String hint) { return String.valueOf(field(hint).getError()); }

    /** An order as the local demo now stores it. */
    JSONObject order(String id) { return Ui.find(snapshot().optJSONArray("orders"), id); }

    JSONObject snapshot() { return new LocalMallRepository(activity).snapshot(); }

    Screen signIn(String username, String password) {
        tab("Account").click("Sign in with username").type("Username", username).type("Password", password).click("Sign in");
        // Ends the wait once Welcome back is no longer shown or an Incorrect message appears, so
        // both success and failure stop it.
        waitUntil(() -> !shows("Welcome back") || shows("Incorrect"));
        return this;
    }
}
