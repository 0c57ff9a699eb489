/*
 * Draws one game card. The card shows the cover bitmap, or a generated placeholder when there is
 * none, fitted to the art's aspect ratio inside a 7dp padding and pinned to the bottom edge, with
 * a drop shadow, focus rings and a star. item, cover, coverKey and starred are public fields read
 * at draw time. setHighlighted animates the focus state, and onSizeChanged places the pivot that
 * animation scales around. The placeholder's gradient and title layout are kept in fields and
 * rebuilt only when the cover height or title width changes.
 */
package app.emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

public final class GameCardView extends View implements BaseImageHolder {

    public GameEntry item;
    public boolean highlighted;
    public boolean starred;
    /**
     * Key of the cover this card currently wants; CoverLoader compares its own key against it
     * before decoding.
     */
    public String coverKey;
    public Bitmap cover;

    public final float density;
    public final RectF coverRect = new RectF();
    public final RectF shadowRect = new RectF();
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint badgePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint starPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cached placeholder gradient and the cover height it was built for.
     */
    public LinearGradient fallbackGradient;
    public float fallbackGradientH;
    /**
     * Cached title layout and the wrap width it was built for.
     */
    public StaticLayout titleLayout;
    public int titleLayoutW;

    public GameCardView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        titlePaint.setShadowLayer(3f * density, 0f, density, 0xCC000000);
        badgePaint.setColor(0xFFFFFFFF);
        badgePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        badgePaint.setLetterSpacing(0.08f);
        starPaint.setColor(0xFFFF5F54);
        starPaint.setTypeface(Typeface.DEFAULT_BOLD);
        starPaint.setShadowLayer(6f * density, 0f, 0f, 0xFFFF5F54);
    }

    /**
     * Mixes color with a fixed base color by fraction f and returns the result fully opaque. f = 0
     * keeps the input RGB and f = 1 gives the base color's RGB; in between, each channel is
     * color*(1-f) + base*f, rounded.
     */
    public static int darken(int color, float f) {
        float g = 1f - f;
        int r = Math.round(Color.red(color) * g + Color.red(-16054240) * f);
        int gr = Math.round(Color.green(color) * g + Color.green(-16054240) * f);
        int b = Math.round(Color.blue(color) * g + Color.blue(-16054240) * f);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /**
     * Strokes a rounded ring around coverRect. A stroke is centred on its path, so an offset of
     * width/2 - density puts the ring outside the cover while overlapping it by one density. With
     * density 1 and width 4.5, the path sits 1.25 out and the stroke covers from 1 inside to 3.5
     * outside. The corner radius grows by the same offset to stay concentric. shadowRect is reused
     * as scratch space after onDraw has drawn the shadow.
     */
    public final void drawRing(Canvas canvas, float width, int color, float cornerRadius) {
        Paint p = strokePaint;
        p.setStrokeWidth(width);
        p.setColor(color);
        float half = width / 2f - density;
        RectF rect = shadowRect;
        rect.set(coverRect.left - half, coverRect.top - half,
                 coverRect.right + half, coverRect.bottom + half);
        canvas.drawRoundRect(rect, cornerRadius + half, cornerRadius + half, p);
    }

    public final void setHighlighted(boolean isFocused) {
        // Returning early when nothing changes keeps repeated focus calls from restarting the 110
        // ms animation.
        if (isFocused == highlighted) return;
        highlighted = isFocused;
        float scale = isFocused ? 1.12f : 1f;
        float elevation = isFocused ? 12f * density : 0f;
        animate()
                .scaleX(scale).scaleY(scale)
                .translationZ(elevation)
                .setDuration(110L)
                .start();
        // The rings are drawn in onDraw, so a redraw is needed for them to appear or vanish.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        GameEntry ge = item;
        if (ge == null) return;
        float density = this.density;
        float pad = 7f * density;
        float availW = getWidth() - pad * 2f;
        float availH = getHeight() - pad * 2f;
        if (availW <= 0f || availH <= 0f) return;

        // Aspect ratio (width/height) of the cover, or 0.72 when none is loaded.
        float artW = cover != null ? (float) cover.getWidth() / cover.getHeight() : 0.72f;
        float h = availW / artW;
        float w;
        // Fits by width first and falls back to height. With availW 144, availH 180 and ratio
        // 0.72, width gives h 200, which exceeds 180, so h = 180 and w = 129.6.
        if (h > availH) {
            w = availH * artW;
            h = availH;
        } else {
            w = availW;
        }
        RectF r = coverRect;
        // Centred horizontally and aligned to the bottom of the padded area, so any leftover
        // height lies above the art.
        r.set((getWidth() - w) / 2f, pad + availH - h,
                (getWidth() + w) / 2f, pad + availH);
        float radius = 3f * density;

        Paint sp = shadowPaint;
        // The shadow paint also fills the placeholder gradient, so a shader left from an earlier
        // frame is cleared before the shadow is drawn.
        sp.setShader(null);
        sp.setColor(0x8C000000);
        // The shadow is the cover rect shifted 2dp right and 5dp down, drawn first so the art
        // hides all but its offset edge.
        shadowRect.set(r.left + 2f * density, r.top + 5f * density,
                r.right + 2f * density, r.bottom + 5f * density);
        canvas.drawRoundRect(shadowRect, radius, radius, sp);

        Bitmap bmp = cover;
        if (bmp != null) {
            canvas.drawBitmap(bmp, null, r, bitmapPaint);
        } else {
            int tint = ge.platform.color;
            // Gradient coordinates are fixed at creation, and the gradient is rebuilt only when
            // the height changes.
            if (fallbackGradient == null || fallbackGradientH != r.height()) {
                fallbackGradient = new LinearGradient(
                        r.left, r.top, r.right, r.bottom,
                        darken(tint, 0.25f), darken(tint, 0.78f), Shader.TileMode.CLAMP);
                fallbackGradientH = r.height();
            }
            sp.setShader(fallbackGradient);
            canvas.drawRoundRect(r, radius, radius, sp);
            sp.setShader(null);
            Paint sk = strokePaint;
            sk.setStrokeWidth(Math.max(1f, density));
            sk.setColor(0x40FFFFFF);
            canvas.drawRoundRect(r, radius, radius, sk);
            // The badge band is the top 13% of the card, with the platform short name at half the
            // band height.
            float bandH = r.height() * 0.13f;
            sp.setColor(0x99000000);
            canvas.drawRect(r.left, r.top, r.right, r.top + bandH, sp);
            TextPaint bp = badgePaint;
            bp.setTextSize(bandH * 0.5f);
            canvas.drawText(ge.platform.shortName,
                    r.left + 0.35f * bandH, r.top + 0.68f * bandH, bp);
            // The pixel icon is scaled to fit within 66% of the width by 30% of the height, and
            // centred in the 42% of height below the band.
            Bitmap icon = PixelIcons.renderBitmap(ge.platform.id,
                    PixelIcons.computeScale((int) (r.width() * 0.66f), (int) (r.height() * 0.3f),
                            ge.platform.id));
            if (icon != null) {
                canvas.drawBitmap(icon,
                        r.centerX() - icon.getWidth() / 2f,
                        r.top + bandH + (r.height() * 0.42f - icon.getHeight()) / 2f,
                        fillPaint);
            }
            // The title wraps within 84% of the width, leaving 8% margins, and is rebuilt only
            // when that width changes. Its text size is the larger of 9dp and 12.5% of the width,
            // with up to three lines and an ellipsis.
            int tw = (int) (r.width() - r.width() * 0.16f);
            if (titleLayout == null || titleLayoutW != tw) {
                TextPaint tp = titlePaint;
                tp.setTextSize(Math.max(9f * density, r.width() * 0.125f));
                titleLayout = StaticLayout.Builder.obtain(ge.title, 0,
                        ge.title.length(), tp, Math.max(1, tw))
                        .setMaxLines(3)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0f, 0.95f)
                        .build();
                titleLayoutW = tw;
            }
            canvas.save();
            // Places the title's bottom 8% of the width above the card's bottom, so longer titles
            // grow upward.
            canvas.translate(r.left + r.width() * 0.08f,
                    r.bottom - titleLayout.getHeight() - r.width() * 0.08f);
            titleLayout.draw(canvas);
            canvas.restore();
        }

        // Rings are drawn from widest to narrowest with rising alpha, so the narrow opaque ring
        // lands on top of the faint wide glow.
        if (highlighted) {
            drawRing(canvas, 13f * density, 0x1FFF3CAC, radius);
            drawRing(canvas, 8f * density, 0x3336E2FF, radius);
            drawRing(canvas, 4.5f * density, 0x6636E2FF, radius);
            drawRing(canvas, 2f * density, 0xFF36E2FF, radius);
        }
        if (starred) {
            TextPaint sp2 = starPaint;
            // The star size is the larger of 12dp and 20% of the width, anchored near the
            // top-right corner.
            sp2.setTextSize(Math.max(12f * density, r.width() * 0.20f));
            float tx = r.right - sp2.getTextSize() * 0.8f;
            float ty = r.top + sp2.getTextSize() * 0.75f;
            canvas.drawText("★", tx, ty, sp2);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A pivot 62% down the height makes the focus scale-up grow more upward than downward.
        setPivotX(w / 2f);
        setPivotY(h * 0.62f);
    }

}
