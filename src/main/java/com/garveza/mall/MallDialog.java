/*
 * Builds a modal dialog owned by one Activity and keeps it sized to the space that activity has.
 * The Builder collects the title, message, custom view, list items and up to three action buttons.
 * The private constructor turns them into a scrolling body plus an action footer, both held by a
 * custom layout. From onStart on, inset and global-layout events on the decor view post one shared
 * update that recomputes the width, the maximum height and whether buttons stack. Application-wide
 * lifecycle callbacks dismiss the dialog when its owner activity is torn down, and stopObserving
 * undoes all of this registration.
 */
package com.garveza.mall;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MallDialog extends Dialog {

    /**
     * Only stores options; no views exist until create() runs the private constructor, which reads
     * these fields directly.
     */
    public static final class Builder {
        private final Activity activity;
        private CharSequence title;
        private CharSequence message;
        private View view;
        /**
         * Defaults to true, so a tap outside the dialog cancels it unless the caller opts out.
         */
        private boolean canceledOnTouchOutside = true;
        private CharSequence[] items;
        private OnClickListener itemListener;
        /**
         * Keyed by the BUTTON_* constant, so setting the same kind twice replaces the earlier one.
         * The insertion order does not decide where buttons appear, because arrangeActions places
         * them by key.
         */
        private final Map<Integer, Action> actions = new LinkedHashMap<>();

        public Builder(Activity activity) { this.activity = activity; }

        public Builder setTitle(CharSequence v) { title = v; return this; }
        public Builder setMessage(CharSequence v) { message = v; return this; }
        public Builder setView(View v) { view = v; return this; }
        public Builder setCanceledOnTouchOutside(boolean v) {
            canceledOnTouchOutside = v;
            return this;
        }
        public Builder setItems(CharSequence[] v, OnClickListener l) {
            // The array is cloned, so later edits to the caller's array do not change the rows
            // that get built.
            items = v == null ? null : v.clone();
            itemListener = l;
            return this;
        }
        public Builder setPositiveButton(CharSequence text, OnClickListener l) {
            return button(BUTTON_POSITIVE, text, l);
        }
        public Builder setNegativeButton(CharSequence text, OnClickListener l) {
            return button(BUTTON_NEGATIVE, text, l);
        }
        public Builder setNeutralButton(CharSequence text, OnClickListener l) {
            return button(BUTTON_NEUTRAL, text, l);
        }
        /**
         * Null or empty text removes a button set earlier, so setPositiveButton("", l) clears the
         * positive action.
         */
        private Builder button(int which, CharSequence text, OnClickListener l) {
            if (hasText(text)) actions.put(which, new Action(text, l));
            else actions.remove(which);
            return this;
        }

        public MallDialog create() { return new MallDialog(this); }
        /**
         * Returns the dialog even when show() exits early because the owner is finishing, so the
         * caller may get a dialog that never appeared.
         */
        public MallDialog show() {
            MallDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Pairs a button label with its listener; a null listener means a press only dismisses the
     * dialog.
     */
    private static final class Action {
        final CharSequence label;
        final OnClickListener listener;
        Action(CharSequence label, OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    private final Activity activity;
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private final LinearLayout actionArea;
    private final DialogLayout surface;
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the pending post; a fresh
     * lambda each time would never match the one already queued.
     */
    private final Runnable boundsUpdate = this::updateBounds;
    /**
     * The same listener instance must be passed to removeOnGlobalLayoutListener, so it is stored
     * rather than recreated.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener boundsListener =
            this::scheduleBoundsUpdate;
    /**
     * These callbacks hear about every activity in the application, and closeWithOwner filters out
     * all but the owner.
     */
    private final Application.ActivityLifecycleCallbacks ownerCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
                public void onActivityStarted(Activity activity) {
                }
                public void onActivityResumed(Activity activity) {
                }
                public void onActivityPaused(Activity activity) {
                }
                public void onActivityStopped(Activity activity) {
                }
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
                // Both the pre-destroy and destroy events lead to closeWithOwner; whichever
                // arrives first dismisses the dialog and unregisters these callbacks.
                public void onActivityPreDestroyed(Activity activity) { closeWithOwner(activity); }
                public void onActivityDestroyed(Activity activity) { closeWithOwner(activity); }
            };
    /**
     * Set in onStart and cleared by stopObserving; it stops any update that runs after the dialog
     * has stopped.
     */
    private boolean started;
    private boolean observingOwner;
    /**
     * Holds the exact ViewTreeObserver the listener was added to, since the decor view may later
     * report a different observer.
     */
    private ViewTreeObserver observedLayout;
    /**
     * Records the current button layout so updateBounds rebuilds the action area only when the
     * stacking decision flips.
     */
    private boolean stackedActions;

    private MallDialog(Builder b) {
        super(b.activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        activity = b.activity;
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(b.canceledOnTouchOutside);
        setCancelable(true);
        // This window title falls back to fixed text when none is given. The visible heading comes
        // from addHeader, which shows no title line when the title is empty.
        super.setTitle(hasText(b.title) ? b.title : "Symvita Mall");

        LinearLayout flow = column();
        // With FOCUS_BEFORE_DESCENDANTS the container itself can take first focus instead of an
        // input inside a custom view. Together with the hidden-keyboard soft input mode, this
        // keeps the keyboard closed when the dialog opens.
        flow.setFocusableInTouchMode(true);
        flow.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        addHeader(flow, b.title);
        if (hasText(b.message)) {
            TextView message = label(b.message, 16, Ui.MUTED, false);
            message.setPadding(dp(24), 0, dp(24), dp(16));
            flow.addView(message, new LinearLayout.LayoutParams(-1, -2));
        }
        if (b.view != null) {
            // The body already scrolls inside DialogLayout's ScrollView, so single-child
            // ScrollView wrappers around the custom view are peeled off to avoid nesting one
            // vertical scroller in another.
            View content = unwrap(b.view);
            // The view is detached from any current parent, because adding a view that still has a
            // parent throws IllegalStateException.
            detach(content);
            // A view with no horizontal padding gets a dp(24) side inset to line up with the text.
            // A view already padded on either side is added as it is.
            if (content.getPaddingLeft() == 0 && content.getPaddingRight() == 0) {
                LinearLayout inset = column();
                inset.setPadding(dp(24), 0, dp(24), dp(12));
                inset.addView(content, new LinearLayout.LayoutParams(-1, -2));
                flow.addView(inset, new LinearLayout.LayoutParams(-1, -2));
            } else {
                flow.addView(content, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        if (b.items != null) addItems(flow, b.items, b.itemListener);
        // With only a title or message, a dp(8) spacer keeps the body from ending flush against
        // the footer.
        if (b.view == null && b.items == null) {
            flow.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(8)));
        }

        actionArea = column();
        for (Map.Entry<Integer, Action> entry : b.actions.entrySet()) {
            int which = entry.getKey();
            Action action = entry.getValue();
            Button button = actionButton(action.label, which == BUTTON_POSITIVE);
            // The listener runs before dismiss(), and dismiss() always follows, so a listener
            // cannot keep the dialog open.
            button.setOnClickListener(v -> {
                if (action.listener != null) action.listener.onClick(this, which);
                dismiss();
            });
            buttons.put(which, button);
        }
        // The window has not been measured yet, so the first stacking decision uses the
        // display-based width estimate; updateBounds corrects it once real bounds are known.
        stackedActions = shouldStack(initialWidth());
        arrangeActions();

        surface = new DialogLayout(flow, actionArea);
        surface.setBackground(Ui.bg(activity, Ui.WHITE, 24));
        surface.setClipToOutline(true);
        surface.setElevation(dp(20));
        // This is only a starting cap; updateBounds replaces it with the available height minus
        // dp(32).
        surface.setMaximumHeight(activity.getResources().getDisplayMetrics().heightPixels - dp(32));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            surface.setAccessibilityPaneTitle(
                    hasText(b.title) ? b.title : "Symvita Mall dialog");
        }
        setContentView(surface);

        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets the surface's own rounded background and
            // elevation show, instead of the theme's panel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
            window.setGravity(Gravity.CENTER);
            // The keyboard starts hidden, and when it does appear the window resizes rather than
            // panning.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams layout = window.getAttributes();
                // On API 30 and up the window is told to fit inside system bars, display cutouts
                // and the IME, which are the same inset types availableBounds subtracts.
                layout.setFitInsetsTypes(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                layout.setFitInsetsIgnoringVisibility(false);
                window.setAttributes(layout);
            }
            window.setLayout(initialWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns null for a button kind that was never set or was cleared with empty text.
     */
    public Button getButton(int which) { return buttons.get(which); }

    @Override public void show() {
        // Showing is skipped entirely when the owner is finishing or destroyed, since its window
        // token may already be invalid.
        if (!ownerIsUsable()) return;
        try {
            super.show();
        } catch (RuntimeException exception) {
            stopObserving();
            // A BadTokenException is swallowed only when the owner became unusable during show(),
            // meaning its window went away. Any other failure, or a bad token on a live owner, is
            // rethrown after the observers are cleaned up.
            if (!(exception instanceof WindowManager.BadTokenException) || ownerIsUsable()) {
                throw exception;
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        // The observingOwner guard keeps a second onStart from registering the lifecycle callbacks
        // twice.
        if (!observingOwner) {
            activity.getApplication().registerActivityLifecycleCallbacks(ownerCallbacks);
            observingOwner = true;
        }
        Window window = getWindow();
        if (window != null) {
            // The listener schedules an update and then delegates to the view's default inset
            // handling, so normal inset processing still happens.
            window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                scheduleBoundsUpdate();
                return view.onApplyWindowInsets(insets);
            });
            observedLayout = window.getDecorView().getViewTreeObserver();
            observedLayout.addOnGlobalLayoutListener(boundsListener);
            // requestApplyInsets asks for a fresh inset pass, and the direct schedule covers the
            // case where no inset event arrives.
            window.getDecorView().requestApplyInsets();
            scheduleBoundsUpdate();
        }
    }

    @Override protected void onStop() {
        // Both onStop and onDetachedFromWindow call stopObserving; it is safe to repeat because
        // each step checks its own flag or null.
        stopObserving();
        super.onStop();
    }

    @Override public void onDetachedFromWindow() {
        stopObserving();
        super.onDetachedFromWindow();
    }

    private void stopObserving() {
        started = false;
        Window window = getWindow();
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so the saved
        // observer is checked first. The decor's current observer is then cleared too, in case it
        // differs from the saved one.
        if (observedLayout != null && observedLayout.isAlive()) {
            observedLayout.removeOnGlobalLayoutListener(boundsListener);
        }
        observedLayout = null;
        if (window != null) {
            View decor = window.getDecorView();
            decor.removeCallbacks(boundsUpdate);
            decor.setOnApplyWindowInsetsListener(null);
            if (decor.getViewTreeObserver().isAlive()) {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(boundsListener);
            }
        }
        if (observingOwner) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(ownerCallbacks);
            observingOwner = false;
        }
    }

    private boolean ownerIsUsable() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void closeWithOwner(Activity owner) {
        // Lifecycle events arrive for every activity, so only identity with the owner leads to
        // closing.
        if (owner != activity) return;
        dismiss();
        stopObserving();
    }

    private void scheduleBoundsUpdate() {
        Window window = getWindow();
        if (!started || !ownerIsUsable() || window == null) return;
        View decor = window.getDecorView();
        // Cancelling the pending post before posting again merges bursts of inset and layout
        // events within one frame into a single updateBounds run.
        decor.removeCallbacks(boundsUpdate);
        decor.post(boundsUpdate);
    }

    /**
     * Width is the available width minus dp(32), clamped between dp(160) and dp(560). For example,
     * an available width of dp(400) gives about dp(368), above the dp(328) stacking limit, while
     * dp(150) would give dp(118), which is raised to dp(160).
     */
    private void updateBounds() {
        Window window = getWindow();
        if (!started || !ownerIsUsable() || !isShowing() || window == null
                || !window.getDecorView().isAttachedToWindow()) {
            return;
        }
        Rect available = availableBounds(window);
        int parentWidth = available.width();
        int parentHeight = available.height();
        int dialogWidth = Math.max(dp(160), Math.min(dp(560), parentWidth - dp(32)));
        // The maximum height never drops below dp(64), even when the keyboard leaves almost no
        // room.
        surface.setMaximumHeight(Math.max(dp(64), parentHeight - dp(32)));

        boolean requiresStack = shouldStack(dialogWidth);
        if (requiresStack != stackedActions) {
            stackedActions = requiresStack;
            arrangeActions();
        }
        WindowManager.LayoutParams layout = window.getAttributes();
        // setLayout is called only on a real change. Resizing the window triggers another global
        // layout, which posts another update, so an unconditional call would repeat endlessly.
        if (layout.width != dialogWidth) {
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private Rect availableBounds(Window window) {
        // On API 30 and up, each side subtracts the larger of the window-metrics inset and the
        // owner decor's live inset. For example, metrics bottom 0 with a live IME bottom of 800
        // trims 800 from the bottom. The result is used only if it has positive width and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = new Rect(metrics.getBounds());
            int types = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime();
            Insets insets = metrics.getWindowInsets().getInsets(types);
            WindowInsets live = activity.getWindow().getDecorView().getRootWindowInsets();
            if (live != null) {
                Insets decor = live.getInsets(types);
                insets = Insets.of(
                        Math.max(insets.left, decor.left),
                        Math.max(insets.top, decor.top),
                        Math.max(insets.right, decor.right),
                        Math.max(insets.bottom, decor.bottom));
            }
            bounds.set(
                    bounds.left + insets.left,
                    bounds.top + insets.top,
                    bounds.right - insets.right,
                    bounds.bottom - insets.bottom);
            if (bounds.width() > 0 && bounds.height() > 0) return bounds;
        }
        Rect owner = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(owner);
        Rect dialog = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(dialog);
        // In the fallback, the owner's visible frame is used, narrowed to its overlap with the
        // dialog's frame. An empty owner frame takes the dialog's frame, and a frame that is still
        // empty becomes the full display size.
        if (owner.isEmpty()) owner.set(dialog);
        else if (!dialog.isEmpty()) {
            Rect intersection = new Rect(owner);
            // intersect returns false when the frames do not overlap, leaving the owner frame
            // unchanged.
            if (intersection.intersect(dialog)) owner.set(intersection);
        }
        if (owner.isEmpty()) {
            owner.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
        }
        return owner;
    }

    /**
     * Unlike updateBounds, this estimate has no dp(160) lower limit and ignores insets; it is only
     * used before real bounds are known.
     */
    private int initialWidth() {
        return Math.min(dp(560), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
    }

    private boolean shouldStack(int dialogWidth) {
        // Buttons stack when the font scale is 1.3 or more, or when the dialog is narrower than
        // dp(328), so large text never has to share a row.
        return activity.getResources().getConfiguration().fontScale >= 1.3f
                || dialogWidth < dp(328);
    }

    /**
     * Lays out the scrolling body with the action footer pinned directly below it. When the height
     * cap leaves too little room, the footer moves into the scrolled content instead.
     */
    private final class DialogLayout extends ViewGroup {
        private final ScrollView viewport;
        private final LinearLayout flow;
        private final LinearLayout footer;
        private boolean footerInScroll;
        /**
         * Zero means no cap has been set, and onMeasure then uses the display height.
         */
        private int maximumHeight;

        DialogLayout(LinearLayout flow, LinearLayout footer) {
            super(MallDialog.this.activity);
            this.flow = flow;
            this.footer = footer;
            viewport = new ScrollView(MallDialog.this.activity);
            // With fillViewport false, the viewport wraps its content's height instead of
            // stretching to the cap, so short dialogs stay short.
            viewport.setFillViewport(false);
            viewport.setClipToPadding(false);
            viewport.setOverScrollMode(ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            viewport.setVerticalScrollBarEnabled(true);
            viewport.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            viewport.addView(flow, new FrameLayout.LayoutParams(-1, -2));
            addView(viewport, new LayoutParams(-1, -2));
            addView(footer, new LayoutParams(-1, -2));
        }

        void setMaximumHeight(int height) {
            // Layout is requested only on an actual change, which keeps repeated bounds updates
            // from causing extra layout passes.
            if (maximumHeight != height) {
                maximumHeight = height;
                requestLayout();
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int available = maximumHeight > 0 ? maximumHeight
                    : getResources().getDisplayMetrics().heightPixels;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                available = Math.min(available, MeasureSpec.getSize(heightMeasureSpec));
            }
            available = Math.max(0, available);

            int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // The footer is measured at its natural height, even while it sits inside the scrolled
            // flow, so the decision is based on its own size each time.
            footer.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int fixedFooterHeight = footer.getMeasuredHeight();
            // When the pinned footer would leave too little room, it scrolls with the content.
            boolean scrollFooter = fixedFooterHeight > 0
                    && available - fixedFooterHeight < dp(96);
            if (scrollFooter != footerInScroll) {
                if (scrollFooter) {
                    // The InLayout add and remove methods change the hierarchy during measure
                    // without requesting another layout pass. For example, an available height of
                    // dp(200) with a dp(120) footer leaves dp(80), below dp(96), so the footer
                    // moves into the scroll.
                    removeViewInLayout(footer);
                    flow.addView(footer, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    flow.removeView(footer);
                    addViewInLayout(footer, -1, new LayoutParams(-1, -2), true);
                }
                footerInScroll = scrollFooter;
            }

            // A footer inside the scroll already counts in the viewport's content, so none of the
            // height is reserved for it.
            int footerHeight = footerInScroll ? 0 : fixedFooterHeight;
            viewport.measure(childWidth, MeasureSpec.makeMeasureSpec(
                    Math.max(0, available - footerHeight), MeasureSpec.AT_MOST));
            // The viewport is limited to AT_MOST the remaining height, and the total is capped at
            // the available height.
            int measuredHeight = Math.min(available,
                    viewport.getMeasuredHeight() + footerHeight);
            setMeasuredDimension(width, measuredHeight);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            int viewportHeight = viewport.getMeasuredHeight();
            viewport.layout(0, 0, right - left, viewportHeight);
            // A footer that has moved into the scroll is laid out by the flow, so only a pinned
            // footer is placed here, directly under the viewport.
            if (!footerInScroll) {
                footer.layout(0, viewportHeight, right - left,
                        viewportHeight + footer.getMeasuredHeight());
            }
        }
    }

    /**
     * Adds a brand row made of a small caps label and a gradient bar, then the title marked as an
     * accessibility heading. The bar is hidden from accessibility because it carries no text, and
     * the bottom padding is dp(14) with a title or dp(8) without one.
     */
    private void addHeader(LinearLayout flow, CharSequence title) {
        LinearLayout header = column();
        header.setPadding(
                dp(24), dp(24), dp(24), dp(hasText(title) ? 14 : 8));

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = label("SYMVITA MALL", 11, Ui.BLUE, true);
        label.setLetterSpacing(0.12f);
        brand.addView(label, new LinearLayout.LayoutParams(-2, -2));

        View accent = new View(activity);
        GradientDrawable accentDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { Ui.BLUE, Ui.CYAN, Ui.LIME });
        accentDrawable.setCornerRadius(dp(3));
        accent.setBackground(accentDrawable);
        accent.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams accentParams =
                new LinearLayout.LayoutParams(dp(34), dp(4));
        accentParams.leftMargin = dp(12);
        brand.addView(accent, accentParams);
        header.addView(brand, new LinearLayout.LayoutParams(-1, -2));

        if (hasText(title)) {
            TextView titleView = label(title, 25, Ui.NAVY, true);
            titleView.setLetterSpacing(-0.025f);
            titleView.setLineSpacing(dp(3), 1.04f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleView.setAccessibilityHeading(true);
            }
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(10);
            header.addView(titleView, params);
        }
        flow.addView(header, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Each row forms one clickable accessible unit. Its content description is the item text and
     * its child TextViews are hidden from accessibility, so a screen reader announces each item
     * once. A tap passes the item's array index, then dismisses; only the last row has no bottom
     * margin.
     */
    private void addItems(LinearLayout flow, CharSequence[] values, OnClickListener l) {
        LinearLayout list = column();
        list.setPadding(dp(16), 0, dp(16), dp(16));
        for (int index = 0; index < values.length; index++) {
            final int which = index;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(58));
            row.setPadding(dp(12), dp(14), dp(12), dp(14));
            row.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x190068E8),
                    Ui.bg(activity, 0xFFF4F8FE, 14), null));
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription(values[which]);

            TextView text = label(values[which], 15, Ui.INK, true);
            text.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView chevron = label("›", 24, Ui.BLUE, false);
            chevron.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams =
                    new LinearLayout.LayoutParams(-2, -2);
            chevronParams.leftMargin = dp(12);
            row.addView(chevron, chevronParams);
            row.setOnClickListener(v -> {
                if (l != null) l.onClick(this, which);
                dismiss();
            });
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = which == values.length - 1 ? 0 : dp(8);
            list.addView(row, rowParams);
        }
        flow.addView(list, new LinearLayout.LayoutParams(-1, -2));
    }

    private Button actionButton(CharSequence text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(font(true));
        button.setLetterSpacing(0);
        button.setTextColor(primary ? Ui.WHITE : Ui.BLUE);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        // Zeroing both minimum widths lets weighted buttons in a row shrink to equal shares.
        // Removing the state list animator drops the theme's press-elevation animation.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setLineSpacing(dp(2), 1f);
        button.setStateListAnimator(null);
        // The primary button gets a filled background with a white ripple and white text; the
        // other buttons get a light fill with a blue-tinted ripple.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x220068E8),
                Ui.bg(activity, primary ? Ui.BLUE : 0xFFEDF4FF, 14), null));
        return button;
    }

    private void arrangeActions() {
        // Buttons may sit inside an old nested row rather than directly in actionArea, so each is
        // detached first. removeAllViews alone would leave them attached to that row, and
        // re-adding them would throw.
        for (Button button : buttons.values()) detach(button);
        actionArea.removeAllViews();
        // With no buttons, the area has zero padding and no children, so its measured height is 0
        // and DialogLayout never moves it into the scroll.
        actionArea.setPadding(dp(24), 0, dp(24), buttons.isEmpty() ? 0 : dp(20));
        if (buttons.isEmpty()) return;

        View divider = new View(activity);
        divider.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.bottomMargin = dp(16);
        actionArea.addView(divider, dividerParams);

        Button positive = buttons.get(BUTTON_POSITIVE);
        Button negative = buttons.get(BUTTON_NEGATIVE);
        Button neutral = buttons.get(BUTTON_NEUTRAL);
        // Stacked mode, or a single button, places positive, neutral and negative top to bottom at
        // full width. Only a button that follows another present button gets the dp(10) top gap.
        if (stackedActions || buttons.size() == 1) {
            addAction(actionArea, positive, false);
            addAction(actionArea, neutral, positive != null);
            addAction(actionArea, negative, positive != null || neutral != null);
            return;
        }
        // With three buttons side by side, positive takes a full-width row and negative and
        // neutral share the row below.
        if (buttons.size() == 3) {
            addAction(actionArea, positive, false);
            LinearLayout lower = actionRow();
            addRowAction(lower, negative, false);
            addRowAction(lower, neutral, true);
            LinearLayout.LayoutParams lowerParams =
                    new LinearLayout.LayoutParams(-1, -2);
            lowerParams.topMargin = dp(10);
            actionArea.addView(lower, lowerParams);
            return;
        }

        // Two buttons share one row in the order negative, neutral, positive, and only a button
        // that follows another gets the left gap.
        LinearLayout row = actionRow();
        if (negative != null) addRowAction(row, negative, false);
        if (neutral != null) addRowAction(row, neutral, row.getChildCount() > 0);
        if (positive != null) addRowAction(row, positive, row.getChildCount() > 0);
        actionArea.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout actionRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    private void addAction(LinearLayout owner, Button button, boolean topSpacing) {
        if (button == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (topSpacing) params.topMargin = dp(10);
        owner.addView(button, params);
    }

    /**
     * A zero width with weight 1 gives every button in the row an equal share of the width.
     */
    private void addRowAction(LinearLayout row, Button button, boolean spacing) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -2, 1);
        if (spacing) params.leftMargin = dp(10);
        row.addView(button, params);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Builds a text view with the shared typeface and line spacing. Font padding is turned off so
     * text sits tight against the padding that callers set.
     */
    private TextView label(CharSequence text, int sp, int color, boolean semiBold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(font(semiBold));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.08f);
        return view;
    }

    private Typeface font(boolean semiBold) {
        // The typeface is loaded from resources on every call, choosing between a semibold and a
        // regular font resource.
        return activity.getResources()
                .getFont(semiBold ? R.font.manrope_semibold : R.font.manrope_regular);
    }

    private int dp(int value) { return Ui.dp(activity, value); }
    /**
     * Null and zero-length text both count as no text, which drives the title fallback, the
     * message row and button removal.
     */
    private static boolean hasText(CharSequence text) { return text != null && text.length() > 0; }
    private static void detach(View view) {
        ViewParent parent = view.getParent();
        // Only a ViewGroup parent can remove the view; a view with no parent is left as it is.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }

    /**
     * Peels off nested ScrollViews that each hold exactly one child, removing that child so it can
     * be re-parented. For example, a ScrollView inside a ScrollView around a LinearLayout yields
     * the LinearLayout, while an empty ScrollView is returned as it is.
     */
    private static View unwrap(View view) {
        while (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            if (scrollView.getChildCount() != 1) break;
            View child = scrollView.getChildAt(0);
            scrollView.removeView(child);
            view = child;
        }
        return view;
    }
}
