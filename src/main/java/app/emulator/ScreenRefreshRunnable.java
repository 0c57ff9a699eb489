/*
 * Refreshes every activity registered in PadService.activities: kind 0 does nothing, kind 1
 * updates the connected-pad count and tile label, and any other kind starts a new storage scan.
 */
package app.emulator;

import android.widget.TextView;

import com.lanverix.tv.MainActivity;
import com.lanverix.tv.PadService;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ScreenRefreshRunnable implements Runnable {
    public final int kind;

    public ScreenRefreshRunnable(int kind) {
        this.kind = kind;
    }

    @Override public final void run() {
        switch(kind){
            case 0:return;
            case 1:
        for(ActivityHolder h:(CopyOnWriteArraySet<ActivityHolder>)PadService.activities){MainActivity a=h.activity;
            // With no pads the tile shows QR, otherwise a count out of four, such as 2/4.
            a.updatePadCount();TextView tile=a.padsTile;if(tile!=null){int n=PadService.padCount();tile.setText(n==0?"QR":n+"/4");}
            if("__pads".equals(a.currentCategory))a.selectCategory("__pads");}break;
            default:
        for(ActivityHolder h:(CopyOnWriteArraySet<ActivityHolder>)PadService.activities){MainActivity a=h.activity;
            a.startScan(false,false);}break;}
    }
}
