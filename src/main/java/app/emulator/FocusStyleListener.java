/*
 * Restyles a card on each focus change by changing the holder's shared inner border drawable and
 * showing or hiding its highlight view, then passes the same event to an optional chained listener
 * so that listener still runs.
 */
package app.emulator;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Troca a borda, a cor e o destaque do cartão conforme o foco. */
public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final SelectorFrame holder;
    public final float strokeDp;
    public final View.OnFocusChangeListener nextListener;

    public FocusStyleListener(SelectorFrame holder, float strokeDp, View.OnFocusChangeListener nextListener) {
        this.holder = holder;
        this.strokeDp = strokeDp;
        this.nextListener = nextListener;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        SelectorFrame frame = this.holder;
        GradientDrawable border = frame.innerBorder;
        // The stroke width is rounded to whole pixels: with strokeDp 2 the focused width is
        // round(3.0) = 3 and the unfocused width is 2.
        border.setStroke(Math.round(strokeDp * (focused ? 1.5f : 1f)),
                focused ? 0xFF36E2FF : 0x40ABAEED);
        border.setColor(focused ? 0xFF5B3DF5 : 0xFF1B1452);
        frame.highlight.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);
        if (nextListener != null) {
            nextListener.onFocusChange(view, focused);
        }
    }
}
