/*
 * Feeds the game grid with card views, one per entry in items. updateTileSize derives the tile
 * height and cover decode size from the grid width and column count, and it must run before
 * getView uses them. getView reuses cards, marks favorites, shows a cached cover at once or queues
 * a background load, and keeps the activity's selectedTile pointing at the highlighted card.
 */
package app.emulator;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lanverix.tv.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GameGridAdapter extends BaseAdapter {
        public int tileHeight;
        public int imageWidth;
        public int imageHeight;
        public final MainActivity activity;
        public List<GameEntry> items=new ArrayList<GameEntry>();
        //absolute paths of the favorite entries, starred on their tiles
        public Set<String> favoritePaths=new HashSet<String>();
        public int columns=8;
        public float aspectRatio=0.72f; //cover width / height

        public GameGridAdapter(MainActivity activity){this.activity=activity;}

        @Override public final int getCount(){return items.size();}
        @Override public final Object getItem(int pos){return items.get(pos);}
        @Override public final long getItemId(int pos){return pos;}

        /**
         * Returns null instead of throwing for a position outside items, such as -1 when nothing
         * is selected.
         */
        public final GameEntry getEntry(int pos){return pos>=0&&pos<items.size()?items.get(pos):null;}

        public final void updateTileSize(){
            MainActivity a=activity;
            //before the grid is laid out, estimate its width from the screen
            int w=a.gameGrid.getWidth()>0?a.gameGrid.getWidth()
                    :a.getResources().getDisplayMetrics().widthPixels-a.dp(226+32);
            int usable=w-a.gameGrid.getPaddingLeft()-a.gameGrid.getPaddingRight();
            // The width left after the column gaps is split evenly; with usable 1000, dp(6)=6 and
            // 8 columns, span=(1000-42)/8=119 by integer division.
            int span=(usable-a.dp(6)*(columns-1))/columns;
            int pad=a.dp(7)*2;
            //covers are decoded slightly larger than the tile's inner area
            int innerW=Math.max(1,span-pad);
            // The inner width divided by the cover ratio gives the height: span 119 and pad 14
            // give innerW 105, then round(105/0.72)=146, plus 14 makes 160.
            tileHeight=Math.round(innerW/aspectRatio)+pad;
            imageWidth=Math.round(innerW*1.12f);
            imageHeight=Math.round((tileHeight-pad)*1.12f);
        }

        @Override public final View getView(int pos,View convert,ViewGroup parent){
            MainActivity a=activity;
            GameCardView c=convert instanceof GameCardView?(GameCardView)convert:new GameCardView(a);
            ViewGroup.LayoutParams lp=c.getLayoutParams();
            // Layout params are replaced only when the height differs, so a recycled card that is
            // already the right size keeps its params.
            if(lp==null||lp.height!=tileHeight)c.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,tileHeight));
            GameEntry e=items.get(pos);
            boolean isFav=favoritePaths.contains(e.file.getAbsolutePath());
            int w=imageWidth;
            int h=imageHeight;
            //a tile reused for another entry drops its cached layers
            if(e!=c.item){c.cover=null;c.titleLayout=null;c.fallbackGradient=null;}
            c.item=e;c.starred=isFav;
            // Reset on every bind so that an entry without a cover carries no key over from the
            // card's previous entry.
            c.coverKey=null;
            if(e.cover!=null){
                c.coverKey=BitmapLoader.cacheKey(e.cover,w,h);
                String key=c.coverKey;
                //a cached cover shows at once; otherwise it loads on the loader's executor
                Bitmap m=(Bitmap)BitmapLoader.bitmapCache.get(key);
                if(m==null){
                    BitmapLoader.executor.execute(new CoverLoader(key,c,e.cover,w,h));
                }
                if(m!=null){
                    c.cover=m;
                }}
            c.invalidate();
            // A card counts as selected only while the grid itself has focus; otherwise this card
            // is not highlighted.
            boolean selected=pos==a.gameGrid.getSelectedItemPosition()&&a.gameGrid.isFocused();
            // The previous selectedTile is unhighlighted before this card replaces it, and a card
            // rebound as unselected gives up the slot if it held it.
            if(selected){if(a.selectedTile!=null&&a.selectedTile!=c)a.selectedTile.setHighlighted(false);a.selectedTile=c;}
            else if(a.selectedTile==c)a.selectedTile=null;
            c.setHighlighted(selected);return c;
        }
    }
