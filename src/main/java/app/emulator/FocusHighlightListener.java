/*
 * Focus listener whose action code, fixed at construction, picks one of two behaviours. Action 0
 * recolours a GradientDrawable and a TextView between two fixed colour pairs as focus comes and
 * goes. Any other action stores the category string on MainActivity and schedules its
 * openFocusedCategory runnable. Target and payload are untyped Objects, so the caller must pass
 * the types the chosen action casts to, or the first focus change throws ClassCastException.
 */
package app.emulator;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.lanverix.tv.MainActivity;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
  public final int action;
  public final Object target;
  public final Object payload;

  public FocusHighlightListener(final Object target, final Object payload, final int action) {
    this.action = action;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void onFocusChange(final View v, final boolean hasFocus) {
    switch (this.action) {
      case 0:
        {
          GradientDrawable gradientDrawable = (GradientDrawable) this.target;
          gradientDrawable.setColor(hasFocus ? -1448208 : 0);
          TextView textView = (TextView) this.payload;
          textView.setTextColor(hasFocus ? -15068124 : -1);
          return;
        }
      default:
        {
          MainActivity mainActivity = (MainActivity) this.target;
          // Losing focus does nothing here, so a run that is already posted still fires for the
          // last category that gained focus.
          if (hasFocus) {
            mainActivity.focusedCategory = (String) this.payload;
            // Removing the callback before posting debounces it. During fast focus moves the
            // observer runs only once, 120 ms after the last focus gain, with the latest
            // category.
            mainActivity.mainHandler.removeCallbacks(mainActivity.openFocusedCategory);
            mainActivity.mainHandler.postDelayed(mainActivity.openFocusedCategory, 120);
          }
          return;
        }
    }
  }
}
