/*
 * Installs the update described by info and sends progress through a ProgressReporter tied to the
 * status text. Results go back through the activity's main handler, because views may only be
 * touched on the UI thread: a DispatchTask on success, or a ViewUpdateTask that carries the button
 * on any exception.
 */
package app.emulator;

import android.os.Handler;
import android.widget.TextView;

import com.lanverix.tv.MainActivity;

//background thread: download + install the new APK, report on the UI
public final class InstallRunnable implements Runnable {
    public final MainActivity activity;
    public final HttpRequest info;
    public final TextView statusView;
    public final TextView progressView;
    public final SelectorFrame button;

    public InstallRunnable(TextView statusView, TextView progressView, MainActivity activity, SelectorFrame button, HttpRequest info) {
        this.activity = activity;
        this.info = info;
        this.statusView = statusView;
        this.progressView = progressView;
        this.button = button;
    }

    @Override public final void run(){
        HttpRequest u=info;TextView st=statusView,pr=progressView;MainActivity a=activity;Handler h=a.mainHandler;
        try{GameFileUtils.installApk(a,u,new ProgressReporter(a,st));
            h.post(new DispatchTask(st,pr,3));}
        catch(Exception e){h.post(new ViewUpdateTask(button,st,pr,1));}
    }
}
