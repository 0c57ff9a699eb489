package app.emulator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanverix.tv.MainActivity;

//pendrive plugged/ejected while the library is open: re-scan on its own,
//waiting longer after a mount than after a removal
public final class MountReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public MountReceiver(MainActivity a){activity=a;}

    @Override public final void onReceive(Context ctx,Intent intent){
        MainActivity a=activity;
        boolean detected=Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
        // Waits 1500 ms after a mount and 300 ms after any other action before rescanning.
        a.mainHandler.postDelayed(new DelayedRescanRunnable(this,detected),detected?1500:300);}
}
