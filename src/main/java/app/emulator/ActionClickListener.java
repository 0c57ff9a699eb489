package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

/**
 * Click handler chosen by kind: kind 0 takes a category name as payload, any other kind takes a
 * Runnable.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ActionClickListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public final void onClick(View _v) {
        MainActivity a=activity;Object p=payload;
        switch(kind){
            /*kind 0*/case 0:a.selectCategory((String)p);
        // Focus moves to the grid only when it is visible and has entries.
        if(a.gameGrid.getVisibility()==View.VISIBLE&&a.gridAdapter.items.size()>0)a.gameGrid.requestFocus();break;
            /*kind 1*/default:a.hideOverlay();((Runnable)p).run();break;}
    }
}
