package app.emulator;

import com.lanverix.tv.MainActivity;

//reopens the category stored in the activity, if any
public final class SavedPathRunnable implements Runnable {
    public final MainActivity activity;

    public SavedPathRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        MainActivity a=activity;
        String label=a.label;
        // A null label reopens nothing.
        if(label!=null)a.selectCategory(label);
    }
}
