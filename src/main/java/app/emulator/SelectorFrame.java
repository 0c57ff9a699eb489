/*
 * Builds a focusable, clickable card frame with two stacked children. The first is a rounded ring
 * view that fills the frame and starts hidden. The second is a content LinearLayout with a rounded
 * filled background, inset by the ring's stroke width so it sits inside the ring. A
 * FocusStyleListener, given this frame and the density, handles focus changes.
 */
package app.emulator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class SelectorFrame extends FrameLayout {

    public final View highlight;
    public final LinearLayout content;

    public final GradientDrawable innerBorder = new GradientDrawable();

    public SelectorFrame(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // The ring stroke and the content margin share this width, e.g. 6 px at density 2, so the
        // ring fills exactly the margin.
        int hi = Math.round(3f * density);
        setFocusable(true);
        setClickable(true);

        highlight = new View(context);
        GradientDrawable hl = new GradientDrawable();
        hl.setCornerRadius(9f * density);
        hl.setStroke(hi, 0x6636E2FF);
        highlight.setBackground(hl);
        highlight.setVisibility(INVISIBLE);
        // Added first, so the content is drawn over it.
        addView(highlight, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        content = new LinearLayout(context);
        innerBorder.setCornerRadius(6f * density);
        innerBorder.setColor(0xFF1B1452);
        innerBorder.setStroke(Math.max(1, Math.round(density)), 0x40ABAEED);
        content.setBackground(innerBorder);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(hi, hi, hi, hi);
        addView(content, lp);

        setOnFocusChangeListener(new FocusStyleListener(this, density, null));
    }

}
