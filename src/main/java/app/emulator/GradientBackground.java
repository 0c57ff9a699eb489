/*
 * Paints an opaque, layered background. onBoundsChange rebuilds the shaders and line arrays for
 * each new size, and draw only replays them. draw fills the bounds with the linear gradient and
 * three radial glows, strokes a brick grid and a faint line just below each row, then covers
 * everything with a vignette. Until the first non-empty bounds arrive, draw paints nothing.
 */
package app.emulator;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Fundo pintado em um único {@link Drawable}: gradiente linear, três brilhos
 * radiais, grade em tijolos e vinheta. Os shaders e as linhas são preparados
 * em {@link #onBoundsChange}.
 */
public final class GradientBackground extends Drawable {

    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint();
    public final Paint highlightPaint = new Paint();

    public final float scale;
    public float[] gridLines;
    public float[] scanLines;

    public LinearGradient linearGradient;
    public RadialGradient topGlow;
    public RadialGradient bottomGlow;
    public RadialGradient sideGlow;
    public RadialGradient vignette;

    public GradientBackground(float scale) {
        this.scale = scale;
        // Stroke widths are clamped to at least one pixel so the lines stay visible at small
        // scales; for example, scale 0.5 gives max(1, 0.75) = 1.
        gridPaint.setColor(0x38_00_00_00);
        gridPaint.setStrokeWidth(Math.max(1f, 1.5f * scale));
        highlightPaint.setColor(0x0C_FF_FF_FF);
        highlightPaint.setStrokeWidth(Math.max(1f, 1f * scale));
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        float width = bounds.width();
        float height = bounds.height();
        // Empty bounds keep the previous shaders and arrays, so a drawable that was never sized
        // keeps linearGradient null and draw returns early.
        if (width <= 0f || height <= 0f) {
            return;
        }
        linearGradient = new LinearGradient(0f, 0f, 0f, height,
                0xFF_12_0C_3C,
                0xFF_07_06_1A,
                Shader.TileMode.CLAMP);
        topGlow = new RadialGradient(
                width * 0.72f, height * 0.18f, width * 0.62f,
                0x59_5B_3D_F5,
                0x00_5B_3D_F5,
                Shader.TileMode.CLAMP);
        bottomGlow = new RadialGradient(
                width * 0.15f, height * 0.95f, width * 0.48f,
                0x2E_FF_3C_AC,
                0x00_FF_3C_AC,
                Shader.TileMode.CLAMP);
        sideGlow = new RadialGradient(
                width, height, width * 0.38f,
                0x1F_36_E2_FF,
                0x00_36_E2_FF,
                Shader.TileMode.CLAMP);
        // The radius is half the diagonal, so it reaches the corners. The vignette stays
        // transparent out to 55% of that radius and then fades to a translucent dark edge.
        vignette = new RadialGradient(
                width / 2f, height / 2f,
                (float) Math.hypot(width, height) / 2f,
                new int[]{
                        0x00_00_00_00,
                        0x00_00_00_00,
                        0x8C_00_00_00,
                },
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);

        // Grade em tijolos: uma linha horizontal a cada 23dp e verticais a cada 48dp,
        // deslocadas meia coluna nas linhas ímpares.
        float rowH = 23f * scale;
        float cols = 48f * scale;
        // The extra row and the two extra columns cover the edges, because odd rows shift left by
        // half a column. For a 1920x1080 area at scale 1, rows = ceil(1080/23) + 1 = 48 and
        // columns = ceil(1920/48) + 2 = 42.
        int rows = (int) Math.ceil(height / rowH) + 1;
        int columns = (int) Math.ceil(width / cols) + 2;
        // Each line takes four floats, and each row holds one horizontal line plus one vertical
        // segment per column. In that example gridLines holds (48*42 + 48) * 4 = 8256 floats, and
        // the loops fill it exactly.
        gridLines = new float[(rows * columns + rows) * 4];
        scanLines = new float[rows * 4];
        int gi = 0;
        int si = 0;
        for (int y = 0; y < rows; y++) {
            float yf = y * rowH;
            gridLines[gi++] = 0f;
            gridLines[gi++] = yf;
            gridLines[gi++] = width;
            gridLines[gi++] = yf;
            scanLines[si++] = 0f;
            scanLines[si++] = yf + scale * 2f;
            scanLines[si++] = width;
            scanLines[si++] = yf + scale * 2f;
            // On odd rows the vertical segments start half a column to the left, so at scale 1 the
            // first one sits at x = -24, off-screen.
            float inset = (y % 2) * cols / 2f;
            for (int x = 0; x < columns; x++) {
                float xf = x * cols - inset;
                gridLines[gi++] = xf;
                gridLines[gi++] = yf;
                gridLines[gi++] = xf;
                gridLines[gi++] = yf + rowH;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (linearGradient == null) {
            return;
        }
        // Camadas de baixo para cima: linear, brilho superior, inferior e lateral.
        Shader[] layers = {linearGradient, topGlow, bottomGlow, sideGlow};
        for (Shader layer : layers) {
            gradientPaint.setShader(layer);
            canvas.drawRect(bounds, gradientPaint);
        }
        canvas.drawLines(gridLines, gridPaint);
        canvas.drawLines(scanLines, highlightPaint);
        gradientPaint.setShader(vignette);
        canvas.drawRect(bounds, gradientPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
