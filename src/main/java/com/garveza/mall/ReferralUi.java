/*
 * Builds the referral screen from a JSON summary by appending cards to the given panel in a fixed
 * order: invite code and sharing, an account note, earnings totals, program status, ten level
 * rows, a how-it-works list, direct invites and commission history. The public render drives
 * everything, and each private helper appends views to the parent it is passed, so call order
 * decides on-screen order. Share and copy run later from button callbacks and first check that the
 * activity is still alive. A screen narrower than 360dp or a font scale of 1.3 or more switches
 * side-by-side rows to vertical columns in three places.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every value shown is read again from the summary passed to render.
 */
public final class ReferralUi {
  private ReferralUi() {}

  /**
   * Only appends to panel and never clears it, so the caller decides whether the panel starts
   * empty.
   */
  public static void render(Activity activity, LinearLayout panel, JSONObject summary) {
    Ui.title(panel, "My referral network");
    Ui.subtitle(panel, "Invite friends and follow your 10-level network.");

    String code = ReferralLinks.normalize(summary == null ? "" : summary.optString("code"));
    // The null guard above covers only the code read; everything after this return dereferences
    // summary directly and relies on this early exit when no code is found.
    if (code.isEmpty()) {
      Ui.empty(panel, "Your invite code is waiting", "Sign in to see your personal code and invite friends.");
      return;
    }
    String link = ReferralLinks.build(code).toString();
    // A missing plan becomes an empty object, so enabled reads false and the program shows as
    // paused, and the amounts array reads as null, which levelList treats as zero rates.
    JSONObject plan = summary.optJSONObject("plan");
    if (plan == null) plan = new JSONObject();
    boolean enabled = plan.optBoolean("enabled");

    LinearLayout invite = Ui.card(panel);
    GradientDrawable inviteBackground =
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xffeaf5ff, 0xfff6fff2});
    inviteBackground.setCornerRadius(Ui.dp(activity, 22));
    inviteBackground.setStroke(Ui.dp(activity, 1), 0xffd4e8f6);
    invite.setBackground(inviteBackground);
    Ui.text(invite, "LOCAL FINDS. SHARED.", 12, Ui.GREEN, true)
        .setLetterSpacing(0.07f);
    Ui.gap(invite, 10);
    heading(invite, "Grow your local shopping network.", 25);
    Ui.gap(invite, 10);
    Ui.text(invite,
        "Friends who register with your code join the first level of your network.",
        15, Ui.MUTED, false);
    Ui.gap(invite, 18);

    LinearLayout codeBox = Ui.column(activity);
    Ui.pad(codeBox, 16);
    GradientDrawable boxBg = Ui.bg(activity, Ui.WHITE, 16);
    boxBg.setStroke(Ui.dp(activity, 1), 0xffcfe0f3);
    codeBox.setBackground(boxBg);
    Ui.text(codeBox, "Your invite code", 12, Ui.MUTED, true);
    Ui.gap(codeBox, 8);
    // Codes longer than 18 characters are drawn smaller, e.g. a 20-character code at size 18 and a
    // 12-character code at size 24.
    TextView codeView = Ui.text(codeBox, code,
        code.length() > 18 ? 18 : 24, Ui.NAVY, true);
    // Selectable text is what the clipboard fallback in copy tells the user to use.
    codeView.setTextIsSelectable(true);
    codeView.setLetterSpacing(0.03f);
    codeView.setContentDescription("Your Symvita Shopping invite code: " + code);
    invite.addView(codeBox, new LinearLayout.LayoutParams(-1, -2));

    Ui.gap(invite, 4);
    Button share = Ui.button(invite, "Share invite", true, () ->
        share(activity, code, link));
    share.setContentDescription("Share your Symvita Shopping invite link");
    copyButtons(activity, invite, code, link);

    Ui.gap(invite, 14);
    Ui.text(invite,
        "Invite links use www.shop-invite.example and can open the website or the installed"
            + " Shopping app. Friends can also enter your code when creating an account.",
        13, Ui.MUTED, false);

    Ui.gap(invite, 18);
    // isNull is checked first because org.json's optString returns the text "null" for a JSON
    // null, which would otherwise show as "@null" instead of "No sponsor".
    String sponsor = summary.isNull("sponsor") ? "" : summary.optString("sponsor", "");
    Ui.line(invite, "Your sponsor", sponsor.isEmpty() ? "No sponsor" : "@" + sponsor);
    Ui.text(invite, "Your sponsor is set when you create your account.", 13, Ui.MUTED, false);

    LinearLayout sync = Ui.card(panel);
    Ui.badge(sync, "Your online referral network");
    Ui.text(sync, "Network, earnings and payout records follow your shopper account.", 15, Ui.INK, true);
    Ui.gap(sync, 8);
    Ui.text(sync, "Your sponsor network and commission records are connected to your online account. Each eligible completed order earns the fixed peso amount for its level. Recording a payout does not transfer money automatically.", 13, Ui.MUTED, false);

    LinearLayout wallet = Ui.card(panel);
    heading(wallet, "Your referral earnings", 20);
    Ui.gap(wallet, 16);
    Ui.text(wallet, "Total earned", 13, Ui.MUTED, true);
    Ui.gap(wallet, 6);
    // Negative totals are clamped to zero before formatting, and the "tnum" font feature requests
    // tabular digits so amounts keep aligned widths.
    Ui.text(wallet, Ui.money(Math.max(0, summary.optLong("earned"))), 30, Ui.NAVY, true)
        .setFontFeatureSettings("tnum");
    Ui.gap(wallet, 18);
    // For example, a 340dp-wide screen or a font scale of exactly 1.3 stacks the two metrics
    // vertically instead of placing them side by side.
    boolean stackMetrics = activity.getResources().getConfiguration().screenWidthDp < 360
        || activity.getResources().getConfiguration().fontScale >= 1.3f;
    LinearLayout metrics = stackMetrics ? Ui.column(activity) : Ui.row(activity);
    metrics.setGravity(Gravity.TOP);
    wallet.addView(metrics, new LinearLayout.LayoutParams(-1, -2));
    // Only the second metric passes secondColumn, so the 16dp spacing falls between the two blocks
    // and never before the first.
    metric(metrics, "Paid \u00b7 recorded",
        Ui.money(Math.max(0, summary.optLong("paid"))), stackMetrics, false);
    metric(metrics, "Awaiting payout",
        Ui.money(Math.max(0, summary.optLong("payable"))), stackMetrics, true);
    Ui.gap(wallet, 16);
    Ui.text(wallet, "Earnings are recorded after a qualifying order is delivered and its COD reaches the company. Earned amounts are separate from recorded payouts.", 13, Ui.MUTED, false);

    LinearLayout setup = Ui.card(panel);
    Ui.badge(setup, enabled ? "Program enabled" : "Program paused");
    heading(setup, "Fixed peso amounts, up to 10 levels", 20);
    Ui.gap(setup, 10);
    Ui.text(setup,
        "Each qualifying completed order earns the fixed peso amount once per eligible level, regardless of item quantity.",
        15, Ui.INK, false);
    Ui.gap(setup, 10);
    Ui.text(setup,
        enabled
            ? "Qualifying purchases in your network can earn commissions at the applicable level rate."
            : "New purchases do not earn referral commissions while the program is paused. Existing earning records remain below.",
        13, Ui.MUTED, false);
    Ui.gap(setup, 8);
    Ui.text(setup, "Rates are saved with each purchase. Later changes do not rewrite existing order rates.", 13, Ui.MUTED, false);

    // Either array may be null; levelList still draws all ten levels and falls back to zero counts
    // and rates.
    levelList(panel, summary.optJSONArray("levels"), plan.optJSONArray("amounts"));

    LinearLayout how = Ui.card(panel);
    heading(how, "How your network works", 20);
    Ui.gap(how, 16);
    step(how, "1", "Invite friends",
        "Accounts created with your code join level 1. Their invited friends join level 2, continuing up to level 10.");
    step(how, "2", "Your network shops locally",
        "Each qualifying completed order uses the fixed level amounts saved at checkout. Buying more units does not multiply the commission.");
    step(how, "3", "Follow earnings and payouts",
        "Delivery and company COD receipt unlock earnings. Company-recorded payouts appear separately.");

    // Members and entries each get their own card even when empty, showing a placeholder message
    // instead.
    memberList(panel, summary.optJSONArray("members"));
    entryList(panel, summary.optJSONArray("entries"));
  }

  /**
   * Column mode keeps the layout params each button received when it was added; row mode replaces
   * them with width 0 and weight 1 so the two buttons split the width evenly, with a 10dp top
   * margin and an 8dp gap after the left button.
   */
  private static void copyButtons(Activity activity, LinearLayout parent,
      String code, String link) {
    boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 360
        || activity.getResources().getConfiguration().fontScale >= 1.3f;
    LinearLayout row = stacked ? Ui.column(activity) : Ui.row(activity);
    // Turning off baseline alignment makes the row align buttons by their tops rather than by
    // their text baselines.
    row.setBaselineAligned(false);
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    Button copyCode = Ui.button(row, "Copy code", false, () ->
        copy(activity, "Symvita Shopping invite code", code, "Invite code copied"));
    copyCode.setContentDescription("Copy your Symvita Shopping invite code");
    Button copyLink = Ui.button(row, "Copy link", false, () ->
        copy(activity, "Symvita Shopping invite link", link, "Invite link copied"));
    copyLink.setContentDescription("Copy your Symvita Shopping website invite link");
    if (!stacked) {
      LinearLayout.LayoutParams left =
          new LinearLayout.LayoutParams(0, -2, 1);
      left.topMargin = Ui.dp(activity, 10);
      left.rightMargin = Ui.dp(activity, 8);
      copyCode.setLayoutParams(left);
      LinearLayout.LayoutParams right =
          new LinearLayout.LayoutParams(0, -2, 1);
      right.topMargin = Ui.dp(activity, 10);
      copyLink.setLayoutParams(right);
    }
  }

  /**
   * The callback can fire after the screen has started closing, so a finishing or destroyed
   * activity ends the call before any intent is built.
   */
  private static void share(Activity activity, String code, String link) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    String message = "Explore local shops with me on Symvita Shopping.\n\n"
        + "My invite code: " + code + "\n" + link
        + "\n\nOpen my invitation on www.shop-invite.example or in the installed Symvita Shopping app. "
        + "You can also enter my code as your sponsor code when creating your shopper account.";
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_SUBJECT, "An invite to Symvita Shopping");
    send.putExtra(Intent.EXTRA_TEXT, message);
    // The chooser lets the user pick any app that accepts plain text; if no activity can handle
    // it, the exception is caught and an alert points to the copy buttons instead.
    try {
      activity.startActivity(Intent.createChooser(send, "Share your Symvita invite"));
    } catch (ActivityNotFoundException error) {
      Ui.alert(activity, "Sharing unavailable",
          "Copy your invite code or link to share it manually.");
    }
  }

  /**
   * Uses the same alive check as share; the label is the clip description, while value is the text
   * actually placed on the clipboard.
   */
  private static void copy(Activity activity, String label, String value, String message) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // getSystemService can return null, so the user is pointed to the selectable code text instead
    // of a crash.
    if (clipboard == null) {
      Ui.alert(activity, "Clipboard unavailable", "You can select and copy the invite code shown on this page.");
      return;
    }
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
    // The toast confirms the copy only after setPrimaryClip has run.
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Stacked blocks take the full width; side-by-side blocks each get weight 1, so two blocks split
   * the row in half.
   */
  private static void metric(LinearLayout metrics, String label, String amount,
      boolean stacked, boolean secondColumn) {
    LinearLayout block = Ui.column(metrics.getContext());
    Ui.text(block, amount, 21, Ui.NAVY, true).setFontFeatureSettings("tnum");
    Ui.gap(block, 5);
    Ui.text(block, label, 13, Ui.MUTED, false);
    LinearLayout.LayoutParams params = stacked
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1);
    if (secondColumn) {
      if (stacked) params.topMargin = Ui.dp(metrics.getContext(), 16);
      else params.leftMargin = Ui.dp(metrics.getContext(), 16);
    }
    metrics.addView(block, params);
  }

  /**
   * Draws one numbered row: a fixed 34dp-wide number badge and a weight-1 text column that takes
   * the remaining width, followed by a 14dp gap after the row.
   */
  private static void step(LinearLayout parent, String number, String title, String body) {
    LinearLayout row = Ui.row(parent.getContext());
    row.setGravity(Gravity.TOP);
    TextView index = Ui.text(row, number, 14, Ui.BLUE, true);
    index.setGravity(Gravity.CENTER);
    index.setBackground(Ui.bg(parent.getContext(), 0xffedf4ff, 12));
    // The number is hidden from screen readers, so they read only the title and body.
    index.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    index.setMinimumHeight(Ui.dp(parent.getContext(), 34));
    index.setPadding(0, Ui.dp(parent.getContext(), 4), 0, Ui.dp(parent.getContext(), 4));
    index.setLayoutParams(
        new LinearLayout.LayoutParams(Ui.dp(parent.getContext(), 34), -2));
    LinearLayout text = Ui.column(parent.getContext());
    text.setPadding(Ui.dp(parent.getContext(), 12), 0, 0, 0);
    Ui.text(text, title, 15, Ui.INK, true);
    Ui.gap(text, 4);
    Ui.text(text, body, 13, Ui.MUTED, false);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    Ui.gap(parent, 14);
  }

  /**
   * Shows at most 50 direct invites; every one is labelled level 1 because this list holds only
   * friends who used the code directly.
   */
  private static void memberList(LinearLayout parent, JSONArray members) {
    LinearLayout section = Ui.card(parent);
    heading(section, "Your direct invites", 20);
    Ui.gap(section, 12);
    if (members == null || members.length() == 0) {
      Ui.text(section,
          "Your first invite starts here", 16, Ui.INK, true);
      Ui.gap(section, 8);
      Ui.text(section,
          "Share your code. Friends who use it when creating an account will appear here.",
          14, Ui.MUTED, false);
      return;
    }

    int shown = Math.min(50, members.length());
    for (int index = 0; index < shown; index++) {
      JSONObject member = members.optJSONObject(index);
      // Array items that are not objects are skipped and produce no row.
      if (member == null) continue;
      if (index > 0) divider(section, 12, 12);
      // A member without a username is shown as "@friend".
      Ui.text(section, "@" + member.optString("username", "friend"), 15, Ui.INK, true);
      Ui.gap(section, 5);
      Ui.text(section, "Level 1 \u00b7 Joined with your code", 13, Ui.MUTED, false);
    }
    // e.g. with 73 members, 50 rows appear followed by "Showing 50 of 73 friends."
    if (members.length() > shown) {
      Ui.gap(section, 14);
      Ui.text(section,
          "Showing " + shown + " of " + members.length() + " friends.",
          13, Ui.MUTED, false);
    }
  }

  /**
   * Always draws exactly ten level rows, whatever the levels array holds, and looks each one up by
   * its level number rather than by array position.
   */
  private static void levelList(LinearLayout parent, JSONArray levels, JSONArray amounts) {
    LinearLayout section = Ui.card(parent);
    heading(section, "Your 10 levels", 20);
    Ui.gap(section, 8);
    Ui.text(section,
        "Member counts and current fixed rates. These rates apply to new qualifying purchases when the program is enabled.",
        13, Ui.MUTED, false);
    for (int level = 1; level <= 10; level++) {
      // Resolves the rate per level: a row's own rate wins, otherwise the plan amount at index
      // level minus 1, otherwise 0; e.g. level 3 with no row and amounts [50, 30, 20] gives 20,
      // and an index past the array's end reads 0 through optLong.
      JSONObject row = levelData(levels, level);
      // A per-level rate overrides the plan's amount for that level.
      long amount = row.has("rate")
          ? row.optLong("rate")
          : amounts == null ? 0 : amounts.optLong(level - 1);
      Ui.gap(section, 16);
      // The narrow-screen check is repeated each iteration; the result is the same for every
      // level.
      boolean stacked = parent.getResources().getConfiguration().screenWidthDp < 360
          || parent.getResources().getConfiguration().fontScale >= 1.3f;
      LinearLayout line = stacked
          ? Ui.column(parent.getContext())
          : Ui.row(parent.getContext());
      line.setGravity(Gravity.TOP);
      TextView title = Ui.text(line, "Level " + level, 15, Ui.NAVY, true);
      if (!stacked) {
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
      }
      // Negative member counts are clamped to zero; exactly 1 reads "1 member" and 0 reads "0
      // members".
      int members = Math.max(0, row.optInt("members"));
      TextView count = Ui.text(line,
          members + (members == 1 ? " member" : " members"), 14, Ui.MUTED, false);
      if (!stacked) {
        count.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      } else {
        count.setPadding(0, Ui.dp(parent.getContext(), 4), 0, 0);
      }
      section.addView(line, new LinearLayout.LayoutParams(-1, -2));
      Ui.gap(section, 6);
      Ui.text(section, Ui.money(Math.max(0, amount)) + " per completed order", 14,
          Ui.BLUE, true);
      // The earned and awaiting line appears only when this level has earned more than zero.
      if (row.optLong("earned") > 0) {
        Ui.gap(section, 5);
        Ui.text(section,
            "Earned " + Ui.money(row.optLong("earned")) + " \u00b7 Awaiting payout "
                + Ui.money(Math.max(0, row.optLong("payable"))),
            13, Ui.MUTED, false);
      }
      // Dividers go between levels, so none follows level 10.
      if (level < 10) divider(section, 14, 0);
    }
  }

  /**
   * Returns the first object whose "level" field matches, so a duplicate later in the array is
   * ignored; with no match or a null array it returns an empty object, whose opt reads give 0 and
   * whose has("rate") is false.
   */
  private static JSONObject levelData(JSONArray levels, int level) {
    if (levels != null) {
      for (int index = 0; index < levels.length(); index++) {
        JSONObject row = levels.optJSONObject(index);
        if (row != null && row.optInt("level") == level) return row;
      }
    }
    return new JSONObject();
  }

  /**
   * Shows at most 50 commission entries, newest first; the entries array is read as oldest-first.
   */
  private static void entryList(LinearLayout parent, JSONArray entries) {
    LinearLayout section = Ui.card(parent);
    heading(section, "Commission history", 20);
    Ui.gap(section, 12);
    if (entries == null || entries.length() == 0) {
      Ui.text(section,
          "No commissions recorded yet", 16, Ui.INK, true);
      Ui.gap(section, 8);
      Ui.text(section,
          "Qualifying delivered orders appear here after the company receives their COD. Sharing an invite alone does not create earnings.",
          14, Ui.MUTED, false);
      return;
    }

    // e.g. with 120 entries the loop reads indexes 119 down to 70, then adds "Showing the latest
    // 50 of 120 entries."
    int shown = Math.min(50, entries.length());
    // Newest entries first.
    for (int index = 0; index < shown; index++) {
      JSONObject entry = entries.optJSONObject(entries.length() - 1 - index);
      if (entry == null) continue;
      if (index > 0) divider(section, 16, 16);
      Ui.text(section, "@" + entry.optString("sourceUsername", "member")
          + " \u00b7 Level " + entry.optInt("level"), 15, Ui.NAVY, true);
      Ui.gap(section, 6);
      Ui.text(section, "Order " + entry.optString("orderId"), 13, Ui.MUTED, false);
      Ui.gap(section, 10);
      Ui.text(section, Ui.money(Math.max(0, entry.optLong("amount"))), 22, Ui.BLUE, true);
      Ui.gap(section, 5);
      // A "unit" basis shows the rate times the unit count, an "order" basis shows a single
      // once-per-order line, and any other basis adds no breakdown line.
      if ("unit".equals(entry.optString("basis"))) {
        long units = Math.max(0, entry.optLong("units"));
        Ui.text(section,
            Ui.money(Math.max(0, entry.optLong("rate"))) + " \u00d7 " + units
                + (units == 1 ? " product unit" : " product units"),
            13, Ui.MUTED, false);
        Ui.gap(section, 5);
      } else if ("order".equals(entry.optString("basis"))) {
        Ui.text(section,
            "Once for this completed order", 13, Ui.MUTED, false);
        Ui.gap(section, 5);
      }
      // Only the exact status "paid" counts as paid; every other value, including a missing one,
      // shows as awaiting payout.
      boolean paid = "paid".equals(entry.optString("status"));
      Ui.text(section, paid ? "Paid \u00b7 recorded" : "Awaiting payout", 14,
          paid ? Ui.GREEN : Ui.MUTED, true);
      String earnedAt = displayTime(entry.optString("createdAt"));
      if (!earnedAt.isEmpty()) {
        Ui.gap(section, 6);
        Ui.text(section, "Earned " + earnedAt, 12, Ui.MUTED, false);
      }
      if (paid) {
        String paidAt = displayTime(entry.optString("paidAt"));
        if (!paidAt.isEmpty()) {
          Ui.gap(section, 4);
          Ui.text(section, "Payout recorded " + paidAt, 12, Ui.MUTED, false);
        }
        // Checked with isNull for the same reason as the sponsor field, so a JSON null shows no
        // reference line rather than "Reference null".
        String reference = entry.isNull("payoutReference") ? "" : entry.optString("payoutReference");
        if (!reference.isEmpty()) {
          Ui.gap(section, 4);
          Ui.text(section, "Reference " + reference, 12, Ui.MUTED, false);
        }
      }
    }
    if (entries.length() > shown) {
      Ui.gap(section, 16);
      Ui.text(section, "Showing the latest " + shown + " of "
          + entries.length() + " entries.", 13, Ui.MUTED, false);
    }
  }

  /**
   * Parses ISO-8601 instant text as Instant.parse accepts it, then formats it in the device's
   * current time zone with English month names; empty, null or unparseable input returns an empty
   * string, and the caller then omits the line.
   */
  private static String displayTime(String value) {
    if (value == null || value.isEmpty()) return "";
    try {
      return DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.ENGLISH)
          .withZone(ZoneId.systemDefault())
          .format(Instant.parse(value));
    } catch (RuntimeException unparsed) {
      return "";
    }
  }

  /**
   * Adds a full-width 1dp line; topDp and bottomDp are the margins in dp above and below it.
   */
  private static void divider(LinearLayout parent, int topDp, int bottomDp) {
    View line = new View(parent.getContext());
    line.setBackgroundColor(Ui.LINE);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, Ui.dp(parent.getContext(), 1));
    params.topMargin = Ui.dp(parent.getContext(), topDp);
    params.bottomMargin = Ui.dp(parent.getContext(), bottomDp);
    parent.addView(line, params);
  }

  private static void heading(LinearLayout parent, String text, int size) {
    TextView view = Ui.text(parent, text, size, Ui.NAVY, true);
    // setAccessibilityHeading exists only from API 28, so on older devices the text looks the same
    // but is not announced as a heading.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      view.setAccessibilityHeading(true);
    }
  }
}
