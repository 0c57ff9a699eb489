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
        String category=a.focusedCategory;
        // A null category reopens nothing.
        if(category!=null)a.selectCategory(category);
    }
}
