/*
 * Click listener for the in-game menu, with the action code deciding what a click does: 0 hides
 * the menu, 1 shows a QR pairing panel, and any other code saves and exits. The pairing panel is
 * built at most once while it is shown, because it is stored in controlsLayout and a non-null
 * value makes later clicks return at once. The panel is a rounded card with a QR code of
 * PadService's pairing payload beside three lines of text. One of those lines shows the number of
 * connected controllers, read when the panel is built.
 */
package app.emulator;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanverix.tv.GameActivity;
import com.lanverix.tv.PadService;

public final class OverlayToggleListener implements View.OnClickListener {
  public final int action;
  public final GameActivity activity;

  public OverlayToggleListener(final GameActivity activity, final int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(final View v) {
    switch (this.action) {
      case 0:
        {
          this.activity.hideMenu();
          return;
        }
      case 1:
        {
          final GameActivity gameActivity = this.activity;
          // A non-null controlsLayout means the panel is already showing. This listener never sets
          // it back to null, so the panel can only be built again after that field is cleared.
          if (gameActivity.controlsLayout != null) {
            return;
          } else {
            final LinearLayout layout = new LinearLayout(gameActivity);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(
                    gameActivity.dp(24),
                    gameActivity.dp(24),
                    gameActivity.dp(28),
                    gameActivity.dp(24));
            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(-267382250);
            gradientDrawable.setCornerRadius(gameActivity.dp(16));
            layout.setBackground(gradientDrawable);
            final ImageView imageView = new ImageView(gameActivity);
            // The bitmap is rendered at 180 dp and the ImageView is 200 dp with 10 dp padding on
            // each side, so 180 + 2 × 10 = 200 and the code fills the view exactly.
            final Bitmap bitmap = GameFileUtils.renderQrBitmap(PadService.pairingPayload(), gameActivity.dp(180));
            imageView.setImageBitmap(bitmap);
            imageView.setBackgroundColor(-1);
            imageView.setPadding(
                    gameActivity.dp(10),
                    gameActivity.dp(10),
                    gameActivity.dp(10),
                    gameActivity.dp(10));
            layout.addView(
                    imageView,
                    new LinearLayout.LayoutParams(
                            gameActivity.dp(200),
                            gameActivity.dp(200)));
            final LinearLayout linearLayout = new LinearLayout(gameActivity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(
                    gameActivity.dp(24),
                    0,
                    0,
                    0);
            linearLayout.addView(
                    gameActivity.createTextView("Escaneie para conectar seu celular.", 20, -1, true));
            linearLayout.addView(
                    gameActivity.createTextView("At\u00e9 4 jogadores podem se conectar!", 15, -3539133, true));
            // The count is read once, so the text does not change as controllers join later. When
            // n is 1 the singular wording is used; 0 and any larger count take the plural.
            final int n = PadService.playerCount();
            linearLayout.addView(
                    gameActivity.createTextView(
                            n + ((n == 1)
                                    ? " controle conectado"
                                    : " controles conectados") + "  \u00b7  VOLTAR fecha",
                            13,
                            -6776419,
                            false));
            layout.addView(linearLayout);
            // Centered in the root layout at wrap-content size.
            gameActivity.rootLayout.addView(
                    layout,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            gameActivity.controlsLayout = layout;
            return;
          }
        }
      default:
        {
          this.activity.saveAndExit();
          return;
        }
    }
  }
}
