/*
 * Draws one of a small set of outline icons, chosen by a string key, in place of button text. The
 * constructor clears the text, minimum sizes and padding so the view's size comes entirely from
 * its layout, and sets a ripple background. icon() and tint() change the key or colour and
 * invalidate, so onDraw repaints with the new state.
 */
package site.prirovel.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

/** Small vector icon button whose icon is drawn with paths on the canvas. */
final class ChatIconButton extends Button {
    /**
     * Reused for every draw. onDraw resets colour, alpha, stroke and style each time because the
     * "more" case switches it to FILL.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Must not be null: onDraw switches on it, and a switch on a null String throws
     * NullPointerException.
     */
    private String icon;
    private int color;

    ChatIconButton(Context context, String icon, String description, int color) {
        super(context);
        this.icon = icon;
        this.color = color;
        setContentDescription(description);
        setText("");
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x2238B28E), null, new ColorDrawable(0xffffffff)));
    }

    void icon(String icon, String description) {
        this.icon = icon;
        setContentDescription(description);
        invalidate();
    }

    void tint(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Moves the origin to the view's centre and scales by density, so icon coordinates are dp
        // from the centre; for example, at density 3 the send tip at (9, 0) lands 27 px right of
        // centre.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        float unit = getResources().getDisplayMetrics().density;
        canvas.scale(unit, unit);
        ink.setColor(color);
        // Set after setColor, which also sets alpha; disabled buttons draw at 90 of 255, about 35%
        // opacity.
        ink.setAlpha(isEnabled() ? 255 : 90);
        ink.setStrokeWidth(1.8f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        switch (icon) {
            case "send":
                path.moveTo(-7, -8); path.lineTo(9, 0); path.lineTo(-7, 8); path.lineTo(-4, 0); path.close();
                canvas.drawPath(path, ink); canvas.drawLine(-4, 0, 8, 0, ink); break;
            case "mic":
                canvas.drawRoundRect(-3, -9, 3, 3, 3, 3, ink);
                path.moveTo(-6, -1); path.cubicTo(-6, 9, 6, 9, 6, -1); canvas.drawPath(path, ink);
                canvas.drawLine(0, 7, 0, 10, ink); canvas.drawLine(-3, 10, 3, 10, ink); break;
            case "play":
                path.moveTo(-4, -7); path.lineTo(7, 0); path.lineTo(-4, 7); path.close();
                canvas.drawPath(path, ink); break;
            case "pause":
                canvas.drawLine(-3, -6, -3, 6, ink); canvas.drawLine(3, -6, 3, 6, ink); break;
            case "more":
                ink.setStyle(Paint.Style.FILL);
                // Three dots at x = -6, 0 and 6 dp. FILL is set only here and is reset to STROKE
                // at the next draw.
                for (int i = -6; i <= 6; i += 6) canvas.drawCircle(i, 0, 1.5f, ink); break;
            case "close":
                canvas.drawLine(-5, -5, 5, 5, ink); canvas.drawLine(-5, 5, 5, -5, ink); break;
            // Any key not matched above draws a plus sign.
            default:
                canvas.drawLine(-7, 0, 7, 0, ink); canvas.drawLine(0, -7, 0, 7, ink); break;
        }
        // Restores the transform so the centring and scaling do not carry over to later drawing on
        // this canvas.
        canvas.restore();
    }
}
