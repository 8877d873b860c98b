/*
 * Builds the pieces of dialog forms and runs their save path. A submit clears the old error and
 * locks the dialog. It then hands the action and request to MallActivity.submitCommand. On success
 * the dialog unlocks, closes and runs the update callback. On failure it unlocks and shows the
 * message in the error line.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class OpsForm {
    static LinearLayout body(Activity activity) {
        LinearLayout v = Ui.column(activity);
        v.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), Ui.dp(activity, 12));
        return v;
    }

    static TextView error(LinearLayout parent) {
        Ui.gap(parent, 12);
        TextView error = Ui.text(parent, "", 14, 0xffa8251a, false);
        // A polite live region makes screen readers announce new error text without interrupting
        // the user.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return error;
    }

    static CheckBox acknowledgment(LinearLayout parent, String message) {
        CheckBox check = new CheckBox(parent.getContext());
        check.setText(message);
        Ui.type(check, 15, Ui.INK, false);
        check.setMinHeight(Ui.dp(parent.getContext(), 56));
        parent.addView(check, new LinearLayout.LayoutParams(-1, -2));
        return check;
    }

    static void error(TextView error, String message) {
        // A null message falls back to a generic save failure. The scroll is posted so that it
        // runs after layout, once the view has its real width and height.
        error.setText(message == null ? "Unable to save. Check your connection and try again." : message);
        error.post(() -> error.requestRectangleOnScreen(new Rect(0, 0, error.getWidth(), error.getHeight()), false));
    }

    /**
     * Recurses through every descendant, so nested inputs inside containers are switched too.
     */
    static void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                enabled(((ViewGroup) view).getChildAt(index), value);
            }
        }
    }

    /**
     * While busy, the form cannot be edited or cancelled. The positive, negative and neutral
     * buttons are each disabled only when getButton returns one.
     */
    static void busy(MallDialog dialog, View body, boolean value) {
        enabled(body, !value);
        dialog.setCancelable(!value);
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(button) != null) dialog.getButton(button).setEnabled(!value);
        }
    }

    /**
     * The activity must be a MallActivity, or the cast throws. Both callbacks return early once
     * the activity is finishing or destroyed, so no dialog is touched after teardown.
     */
    static void submit(Activity activity, MallDialog dialog, View body, String action,
                       JSONObject request, TextView error, Runnable updated) {
        error.setText("");
        busy(dialog, body, true);
        ((MallActivity) activity).submitCommand(action, request, result -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            busy(dialog, body, false);
            dialog.dismiss();
            updated.run();
        }, message -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            busy(dialog, body, false);
            error(error, message);
        });
    }
}
