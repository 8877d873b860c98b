/*
 * Builds the app's screens in code. Static helpers create styled text, buttons, inputs, cards and
 * key/value rows, append them to a parent LinearLayout, and usually return the new view for
 * further setup. Because views are added as the helpers are called, the call order sets the
 * on-screen order. The shared color constants, dp() and type() give the view helpers a common
 * look. Other helpers format and parse money in cents, build and search org.json data, map order
 * status strings to labels, notes and badge colors, and show dialogs through MallDialog.Builder.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared visual primitives */
public final class Ui {
  public static final int WHITE = 0xffffffff;
  public static final int BG = 0xfff4f7fb;
  public static final int INK = 0xff12263b;
  public static final int MUTED = 0xff53657a;
  public static final int BLUE = 0xff0068e8;
  public static final int NAVY = 0xff082b65;
  public static final int GREEN = 0xff287b19;
  public static final int LIME = 0xff8ee000;
  public static final int CYAN = 0xff03c8e8;
  public static final int LINE = 0xffe2e9f2;

  /**
   * Rounds v times the display density, so at density 2.75 a request for 16 gives 44 pixels.
   */
  public static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
  public static GradientDrawable bg(Context c, int color, int radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color); d.setCornerRadius(dp(c, radiusDp)); return d;
  }
  public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
  public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  public static void pad(View v, int p) { int d = dp(v.getContext(), p); v.setPadding(d, d, d, d); }
  /**
   * Adds an empty view 1 pixel wide and h dp tall, which acts as vertical spacing in a column.
   */
  public static void gap(LinearLayout parent, int h) {
    parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, dp(parent.getContext(), h)));
  }

  public static void type(TextView t, int sp, int color, boolean bold) {
    // Sizes below 12 are raised to 12, so a request for 10 renders at 12sp.
    sp = Math.max(sp, 12);
    t.setTextSize(sp); t.setTextColor(color);
    t.setTypeface(t.getResources().getFont(bold ? R.font.manrope_semibold : R.font.manrope_regular));
    t.setIncludeFontPadding(false);
    // Large text, such as title at 28 and metric at 26, gets tighter letter spacing and 2dp extra
    // line space with a 1.05 multiplier. Smaller text gets 3dp with 1.13.
    t.setLetterSpacing(sp >= 22 ? -0.02f : 0f);
    t.setLineSpacing(dp(t.getContext(), sp >= 22 ? 2 : 3), sp >= 22 ? 1.05f : 1.13f);
    t.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    t.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
  }
  public static TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
    TextView t = new TextView(parent.getContext());
    t.setText(value); type(t, sp, color, bold);
    // In these layout params, -1 means match parent and -2 means wrap content, so the text fills
    // the width and wraps to its own height.
    parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    return t;
  }
  public static TextView title(LinearLayout parent, String value) {
    TextView t = text(parent, value, 28, INK, true);
    // setAccessibilityHeading exists only from API 28, so older devices skip it and still get the
    // gap.
    if (Build.VERSION.SDK_INT >= 28) t.setAccessibilityHeading(true);
    gap(parent, 8); return t;
  }
  public static void subtitle(LinearLayout parent, String value) {
    text(parent, value, 15, MUTED, false); gap(parent, 20);
  }

  /**
   * Creates a white rounded panel with a 1dp border, 20dp padding and a 14dp bottom margin.
   * Callers add their content to the returned column.
   */
  public static LinearLayout card(LinearLayout parent) {
    LinearLayout card = column(parent.getContext());
    pad(card, 20);
    GradientDrawable d = bg(card.getContext(), WHITE, 22);
    d.setStroke(dp(card.getContext(), 1), 0xffe9eef5); card.setBackground(d);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.bottomMargin = dp(card.getContext(), 14); parent.addView(card, lp);
    return card;
  }

  /**
   * A StateListDrawable uses the first state that matches, in the order the states were added. The
   * disabled state is checked before focused, so a disabled field never shows the blue ring. The
   * empty state array catches everything else and must be added last.
   */
  public static Drawable inputBackground(Context c) {
    StateListDrawable d = new StateListDrawable();
    GradientDrawable focused = bg(c, WHITE, 14);
    focused.setStroke(dp(c, 2), BLUE);
    GradientDrawable normal = bg(c, 0xfff8faff, 14);
    normal.setStroke(dp(c, 1), 0xffcdd9e8);
    GradientDrawable disabled = bg(c, 0xffeef1f5, 14);
    d.addState(new int[]{-android.R.attr.state_enabled}, disabled);
    d.addState(new int[]{android.R.attr.state_focused}, focused);
    d.addState(new int[0], normal);
    return d;
  }

  public static void styleButton(Button b, boolean primary) {
    type(b, 15, primary ? WHITE : BLUE, true);
    b.setAllCaps(false);
    // Clearing the state list animator removes the default press elevation animation.
    b.setStateListAnimator(null);
    b.setMinHeight(dp(b.getContext(), 52));
    // TextView and View keep separate minimum heights, so both are set to keep any theme default
    // from forcing a different height.
    b.setMinimumHeight(dp(b.getContext(), 52));
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(b.getContext(), 16), dp(b.getContext(), 12), dp(b.getContext(), 16), dp(b.getContext(), 12));
    StateListDrawable shape = new StateListDrawable();
    GradientDrawable disabled = bg(b.getContext(), 0xffe6ebf2, 14);
    shape.addState(new int[]{-android.R.attr.state_enabled}, disabled);
    GradientDrawable normal = bg(b.getContext(), primary ? BLUE : 0xffedf4ff, 14);
    GradientDrawable pressed = bg(b.getContext(), primary ? NAVY : 0xffd9eaff, 14);
    pressed.setStroke(dp(b.getContext(), 2), primary ? CYAN : BLUE);
    // The focused state reuses the pressed drawable. Touch feedback comes from the RippleDrawable
    // that wraps this shape.
    shape.addState(new int[]{android.R.attr.state_focused}, pressed);
    shape.addState(new int[0], normal);
    b.setBackground(new RippleDrawable(
        ColorStateList.valueOf(primary ? 0x33ffffff : 0x220068e8), shape, null));
    // Disabled buttons get gray text. Enabled buttons get white text when primary and blue text
    // otherwise.
    b.setTextColor(new ColorStateList(
        new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
        new int[]{0xff76869a, primary ? WHITE : BLUE}));
  }

  public static Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
    Button b = new Button(parent.getContext());
    b.setText(label);
    styleButton(b, primary);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(parent.getContext(), 10);
    parent.addView(b, lp);
    // action is called with no null check, so callers must pass a non-null Runnable.
    b.setOnClickListener(v -> action.run());
    return b;
  }

  public static EditText field(LinearLayout parent, String hint, String value, int input) {
    TextView label = text(parent, hint, 14, INK, true);
    gap(parent, 8);
    EditText e = new EditText(parent.getContext());
    e.setId(View.generateViewId());
    // setLabelFor needs a view id, which is why one is generated. It lets accessibility services
    // read the label with the field.
    label.setLabelFor(e.getId());
    e.setText(value); e.setHint(hint); e.setInputType(input);
    type(e, 16, INK, false);
    e.setHintTextColor(0xff75859a);
    int inputClass = input & InputType.TYPE_MASK_CLASS;
    // Masking isolates the class bits. For example, TYPE_CLASS_TEXT with TYPE_TEXT_FLAG_MULTI_LINE
    // gives a top-aligned box of 3 to 5 lines. TYPE_CLASS_NUMBER stays single-line and shows Next
    // on the keyboard.
    boolean multiline = inputClass == InputType.TYPE_CLASS_TEXT
        && (input & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    e.setSingleLine(!multiline);
    if (multiline) {
      e.setMinLines(3); e.setMaxLines(5); e.setGravity(Gravity.TOP | Gravity.START);
    } else {
      e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }
    int variation = input & InputType.TYPE_MASK_VARIATION;
    // The password variations are compared after masking, so extra flag bits do not hide them.
    if ((inputClass == InputType.TYPE_CLASS_TEXT
            && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
        || (inputClass == InputType.TYPE_CLASS_NUMBER
            && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
      // This runs after setSingleLine because setSingleLine installs its own transformation
      // method, which would replace the password masking.
      e.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    e.setBackground(inputBackground(parent.getContext()));
    e.setMinimumHeight(dp(parent.getContext(), 54)); pad(e, 15);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.bottomMargin = dp(parent.getContext(), 18); parent.addView(e, p); return e;
  }

  public static void badge(LinearLayout parent, String value) {
    TextView t = text(parent, value, 12, GREEN, true);
    t.setBackground(bg(parent.getContext(), 0xffeaf7e6, 9));
    t.setPadding(dp(parent.getContext(), 9), dp(parent.getContext(), 6), dp(parent.getContext(), 9), dp(parent.getContext(), 6));
    // Replacing the full-width params from text() with wrap-content makes the pill fit its text.
    t.setLayoutParams(new LinearLayout.LayoutParams(-2, -2)); gap(parent, 10);
  }

  public static void line(LinearLayout parent, String k, String v) {
    Configuration config = parent.getResources().getConfiguration();
    // The row stacks the value under the key when the screen is narrower than 360dp, the font
    // scale is 1.3 or more, or the value is longer than 28 characters. So a 30-character address
    // stacks even on a wide phone.
    boolean verticalLayout = config.screenWidthDp < 360
        || config.fontScale >= 1.3f || v.length() > 28;
    LinearLayout row = verticalLayout
        ? column(parent.getContext()) : row(parent.getContext());
    row.setGravity(Gravity.TOP);
    TextView key = text(row, k, 14, MUTED, false);
    TextView value = text(row, v, 15, INK, true);
    // Tabular figures give every digit the same width, so amounts line up across rows.
    value.setFontFeatureSettings("tnum");
    if (verticalLayout) {
      value.setPadding(0, dp(parent.getContext(), 5), 0, 0);
    } else {
      // Side by side, the key takes the remaining width through weight 1, and the value is
      // right-aligned and capped at 180dp.
      key.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
      key.setPadding(0, 0, dp(parent.getContext(), 12), 0);
      value.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      value.setMaxWidth(dp(parent.getContext(), 180));
      value.setGravity(Gravity.END);
    }
    parent.addView(row); gap(parent, 12);
  }
  public static void metric(LinearLayout parent, String name, String amount) {
    LinearLayout c = card(parent); text(c, name, 13, MUTED, false); gap(c, 6);
    text(c, amount, 26, NAVY, true);
  }
  /**
   * For example, 123456 gives "₱1,234.56", and -150 gives "₱-1.50".
   */
  public static String money(long cents) { return String.format(Locale.US, "₱%,.2f", cents / 100.0); }
  public static String val(EditText e) { return e.getText().toString().trim(); }
  public static JSONObject obj(Object... a) {
    JSONObject o = new JSONObject();
    try {
      // Arguments alternate key then value. An odd count makes a[i + 1] throw
      // ArrayIndexOutOfBoundsException. A null value removes that key instead of storing it.
      for (int i = 0; i < a.length; i += 2) o.put(String.valueOf(a[i]), a[i + 1]);
    } catch (JSONException ex) {
      throw new IllegalArgumentException(ex);
    }
    return o;
  }

  /**
   * Returns an empty object rather than null when the array is null or nothing matches, so callers
   * can chain optString. Non-object entries are skipped, and the first match wins.
   */
  public static JSONObject find(JSONArray a, String id) {
    if (a == null) return new JSONObject();
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && o.optString("id").equals(id)) return o;
    }
    return new JSONObject();
  }
  public static String name(JSONObject page, String arrayKey, String id) {
    // Falls back to the id itself when no entry matches or the entry has no name.
    return find(page.optJSONArray(arrayKey), id).optString("name", id);
  }
  public static String pretty(String value) {
    if (value.isEmpty()) return "Pending";
    // For example, "out_for_pickup" becomes "Out for pickup". A null value throws.
    return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1).replace('_', ' ');
  }
  public static String statusLabel(String status) {
    switch (status) {
      case "placed": return "Preparing items";
      case "ready": return "Ready for pickup";
      case "packed": return "Ready for delivery";
      case "received": return "At sorting center";
      case "dispatched": return "On the way";
      case "delivered": return "Delivered";
      case "cancelled": return "Cancelled";
      // Statuses not listed here fall through to pretty(), so new statuses still get readable
      // text.
      default: return pretty(status);
    }
  }
  public static String statusNote(String status) {
    switch (status) {
      case "placed": return "Each seller is preparing their part of your order.";
      case "ready": return "All sellers are ready. Next: collection at the sorting center.";
      case "received": return "Your items are being checked and packed together.";
      case "packed": return "Your package is ready for the delivery rider.";
      case "dispatched": return "The rider has your package. Have your COD amount ready.";
      case "delivered": return "Delivery is complete. Thank you for shopping locally.";
      case "cancelled": return "This order is closed and reserved stock has been released.";
      // Unlisted statuses get a generic note. As in statusLabel, a null status throws when the
      // switch runs.
      default: return "Open the order to review its latest recorded update.";
    }
  }
  public static void statusBadge(LinearLayout parent, String status) {
    // "cancelled" is red, "delivered" is green, and any other status is blue.
    int fg = status.equals("cancelled") ? 0xffb42318 : status.equals("delivered") ? GREEN : BLUE;
    int bg = status.equals("cancelled") ? 0xffffefec : status.equals("delivered") ? 0xffeaf7e6 : 0xffeaf3ff;
    TextView t = text(parent, statusLabel(status), 12, fg, true);
    t.setBackground(bg(parent.getContext(), bg, 9));
    t.setPadding(dp(parent.getContext(), 10), dp(parent.getContext(), 6), dp(parent.getContext(), 10), dp(parent.getContext(), 6));
    t.setLayoutParams(new LinearLayout.LayoutParams(-2, -2)); gap(parent, 10);
  }

  public static Button choice(LinearLayout parent, String label, boolean selected, Runnable action) {
    Button b = new Button(parent.getContext());
    b.setText(label);
    // A selected choice uses primary styling. The smaller 44dp minimum height and padding below
    // must follow styleButton, which sets 52dp.
    styleButton(b, selected);
    b.setSelected(selected);
    b.setMinHeight(dp(parent.getContext(), 44));
    b.setMinimumHeight(dp(parent.getContext(), 44));
    b.setPadding(dp(parent.getContext(), 14), dp(parent.getContext(), 10), dp(parent.getContext(), 14), dp(parent.getContext(), 10));
    // Wrap-content width with an 8dp right margin suits choices laid out in a horizontal row.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
    p.rightMargin = dp(parent.getContext(), 8);
    parent.addView(b, p);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  public static void alert(Activity activity, String title, String message) {
    // OK has no listener, so it only closes the dialog.
    new MallDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton("OK", null).show();
  }

  public static void confirm(Activity activity, String title, String message, Runnable onYes) {
    new MallDialog.Builder(activity).setTitle(title).setMessage(message)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Confirm", (dialog, which) -> onYes.run()).show();
  }

  /** One scrollable column that fills the viewport */
  public static ScrollView scroll(Context c, LinearLayout content) {
    // setFillViewport stretches short content to the full screen height.
    ScrollView s = new ScrollView(c); s.setFillViewport(true); s.addView(content); return s;
  }

  public static void empty(LinearLayout parent, String title, String detail) {
    LinearLayout c = card(parent); text(c, title, 20, INK, true); gap(c, 8); text(c, detail, 14, MUTED, false);
  }

  public static long cents(String value) {
    try {
      // Parsing uses BigDecimal, so "12.5" gives 1250 exactly. "12.345" becomes 1234.5, which
      // makes longValueExact throw. Text that is not a number, or null, also throws. All of these
      // failures become the same user-facing message. Negative values are accepted, so "-3" gives
      // -300.
      return new BigDecimal(value).movePointRight(2).longValueExact();
    } catch (Exception ex) {
      throw new IllegalArgumentException("Enter a valid amount with up to two decimal places.");
    }
  }
}
