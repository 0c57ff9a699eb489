/*
 * Applies a UI change, picked by mode, on whatever thread runs it. Mode 0 puts a loaded cover on a
 * GameCardView. Any other mode shows the update-download failure state with a retry label. The
 * three Object fields are cast to the types each mode needs.
 */
package app.emulator;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

public final class ViewUpdateTask implements Runnable {
    public final int mode;
    public final Object target, view, value;

    public ViewUpdateTask(Object target, View view, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void run() {
        Object value = this.value;
        Object view = this.view;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                GameCardView gameCardView = (GameCardView) view;
                // The cover is applied only if the card's coverKey still equals the key this task
                // carries. If the card has since been given another key, the bitmap is dropped
                // rather than shown on the wrong card.
                if (((String) target).equals(gameCardView.coverKey)) {
                    gameCardView.cover = (Bitmap) value;
                    gameCardView.invalidate();
                    return;
                }
                return;
            default:
                // Here target is the selector frame, which is enabled again. view gets the retry
                // text, and value is the TextView that shows the failure message in the given
                // color.
                SelectorFrame selectorFrame = (SelectorFrame) target;
                selectorFrame.setEnabled(true);
                ((TextView) view).setText("Tentar de novo");
                TextView textView = (TextView) value;
                textView.setText("Não deu para baixar a atualização. Confira a internet da TV.");
                textView.setTextColor(-41132);
                return;
        }
    }
}
