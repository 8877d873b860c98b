/*
 * Paints a small decorative product picture chosen by a kind string. Each draw maps a fixed 180 by
 * 150 design space into the view, keeping its aspect ratio and centring it. It then paints a faint
 * shadow ellipse and the shapes for that kind, and any unmatched kind gets the default figure. All
 * shapes share one Paint, so each sets its own colour and style before drawing.
 */
package com.garveza.mall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class ProductArt extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    public ProductArt(Context c, String kind) {
        super(c);
        this.kind = kind;
        // The view is purely visual, so it is kept out of the accessibility tree.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void fill(int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * The corner radius of 12 is in design units, so it scales along with the canvas.
     */
    private void roundRect(Canvas c, float l, float t, float r, float b, int color) {
        fill(color);
        c.drawRoundRect(l, t, r, b, 12, 12, p);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // For example, a 360 by 150 view gives s = min(2, 1) = 1 and a translation of (360 - 180)
        // / 2 = 90 on x and 0 on y, which centres the art horizontally.
        float s = Math.min(getWidth() / 180f, getHeight() / 150f);
        c.translate((getWidth() - 180f * s) / 2f, (getHeight() - 150f * s) / 2f);
        c.scale(s, s);
        // This is a mostly transparent shadow under every kind, drawn first so the product covers
        // it.
        fill(0x14082b65);
        c.drawOval(35, 122, 150, 135, p);
        // The switch throws on a null kind, so kind must not be null.
        switch (kind) {
            case "bread" -> {
                roundRect(c, 25, 66, 154, 121, 0xffcf873b);
                fill(0xffebb16b); c.drawOval(26, 35, 154, 114, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); p.setColor(0xffffdca2);
                for (int i = 0; i < 3; i++) c.drawLine(59 + i * 24, 48, 48 + i * 24, 83, p);
                p.setStyle(Paint.Style.FILL);
            }
            // Coffee and rice share one package shape, and only the colours change with kind.
            case "coffee", "rice" -> {
                roundRect(c, 45, 25, 137, 127, "rice".equals(kind) ? 0xfff3e4bc : 0xff8c563d);
                roundRect(c, 45, 23, 137, 39, "rice".equals(kind) ? Ui.GREEN : Ui.NAVY);
                roundRect(c, 59, 56, 123, 105, 0xfffffdf4);
                fill("rice".equals(kind) ? Ui.GREEN : 0xff67402d);
                c.drawOval(76, 68, 106, 92, p);
                fill(0xffe8c997);
                for (int i = 0; i < 5; i++) c.drawOval(68 + i * 8, 112, 73 + i * 8, 118, p);
            }
            case "eggs" -> {
                roundRect(c, 24, 67, 157, 125, 0xffd0ad79);
                // Draws two rows of three eggs, spaced 39 units across and 35 down, with a lighter
                // fill for the second row.
                for (int r = 0; r < 2; r++) for (int col = 0; col < 3; col++) {
                    fill(r == 0 ? 0xffffe7be : 0xfffff4dc);
                    c.drawOval(35 + col * 39, 38 + r * 35, 65 + col * 39, 79 + r * 35, p);
                }
            }
            case "bag" -> {
                fill(Ui.BLUE);
                // The handle is a thick stroked ring drawn before the body, so the body hides its
                // lower half.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(8); c.drawOval(63, 20, 119, 83, p);
                p.setStyle(Paint.Style.FILL);
                roundRect(c, 43, 58, 139, 129, Ui.BLUE);
                roundRect(c, 55, 73, 127, 117, 0xff41b8ed);
            }
            case "soap" -> {
                roundRect(c, 31, 49, 147, 117, 0xff53cddd);
                roundRect(c, 40, 41, 154, 107, 0xffa4eff0);
                roundRect(c, 55, 56, 138, 93, 0xfff4fff8);
                fill(Ui.GREEN); c.drawOval(76, 60, 115, 86, p);
            }
            default -> {
                roundRect(c, 54, 39, 127, 128, 0xffe5f5df);
                roundRect(c, 69, 23, 113, 44, Ui.GREEN);
                roundRect(c, 63, 66, 118, 101, Ui.GREEN);
                fill(Ui.LIME); c.drawCircle(89, 83, 12, p);
            }
        }
        // Restoring here pairs with the earlier save and removes the translate and scale for later
        // drawing.
        c.restore();
    }
}
