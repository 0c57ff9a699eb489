/*
 * Clips a view to a rounded rectangle over its full bounds, with a corner radius of 22% of
 * radiusDp in dp; radiusDp 50 gives an 11 dp corner.
 */
package app.emulator;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanverix.tv.MainActivity;

public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final MainActivity activity;
    public final int radiusDp;

    public RoundOutlineProvider(MainActivity a,int radiusDp){activity=a;this.radiusDp=radiusDp;}

    @Override public final void getOutline(View view,Outline outline){
        MainActivity a=activity;
        outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),a.dp(radiusDp*0.22f));
    }
}
