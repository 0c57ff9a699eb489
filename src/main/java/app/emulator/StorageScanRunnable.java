package app.emulator;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.lanverix.tv.MainActivity;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

//scans the storage roots for games and posts the result to the main handler
public final class StorageScanRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean animated;
    public final boolean fromCache;

    public StorageScanRunnable(MainActivity activity, boolean animated, boolean fromCache) {
        this.activity = activity;
        this.animated = animated;
        this.fromCache = fromCache;
    }

    @Override public final void run() {
        // o collects the roots, entries and covers and is handed to StatusUpdater on the main
        // handler at the end.
        MainActivity a=activity;UsbStorage o=new UsbStorage();
        boolean grantedScan=UsbStorage.hasStorageAccess(a);
        //roots: the known folder names on each removable volume and on shared storage
        List<File> roots=new ArrayList<>();
        // Pendrive and shared-storage roots are added only with storage access; without it, only
        // the app folders below are used.
        if(grantedScan){
            for(File scan:UsbStorage.getRemovableRoots(a))
                for(String rootFolderName:UsbStorage.rootFolderNames){
                    File sub=new File(scan,rootFolderName);
                    if(sub.isDirectory())roots.add(sub);
                }
            for(String rootFolderName:UsbStorage.rootFolderNames){
                File shared=new File(Environment.getExternalStorageDirectory(),rootFolderName);
                if(shared.isDirectory())roots.add(shared);
            }
        }
        //the app's own external folders are readable without "All files"
        //access; create them when missing
        List<File> appDirs=new ArrayList<>();
        for(File f:a.getExternalFilesDirs(null)){
            // Null entries are skipped; a folder is kept only if it exists or mkdirs succeeds.
            if(f!=null&&(f.isDirectory()||f.mkdirs()))appDirs.add(f);
        }
        roots.addAll(appDirs);
        //first root found, or null when there is none
        o.rootDir=roots.isEmpty()?null:roots.get(0);
        //files found on the volumes, grouped by platform, and the cover index
        HashMap<String,List<File>> sweep=new HashMap<>();
        HashMap<String,Map<String,File>> bCover=new HashMap<>();
        List<GameEntry> f;
        if(grantedScan)for(File scan:UsbStorage.getRemovableRoots(a))UsbStorage.scanDirectory(scan,0,null,sweep,bCover);
        for(int sd=0;sd<appDirs.size();sd++){int aeBefore=0;
            for(List<File> swept:sweep.values())aeBefore+=swept.size();
            UsbStorage.scanDirectory(appDirs.get(sd),0,null,sweep,bCover);
            if(sd>0){int aeAfter=0;
                for(List<File> swept:sweep.values())aeAfter+=swept.size();}
        }
        if(grantedScan&&o.rootDir==null)sweep.isEmpty();
        // The pt-BR collator sorts accented titles next to their base letters.
        Collator bsCol=Collator.getInstance(new Locale("pt","BR"));
        //per console: roms/<console>, its capas folder and the swept files
        for(Console p:ConsoleCatalog.consoles){
            // Keyed by absolute path, so a file found both under roms/<console> and in the sweep
            // is listed once, in first-found order.
            LinkedHashMap<String,File> aeRl=new LinkedHashMap<>();
            // listFiles returns null for a missing folder, which is skipped.
            for(File scan:roots){File[] rl=new File(scan,"roms/"+p.id).listFiles();if(rl!=null)for(File z:rl)aeRl.put(z.getAbsolutePath(),z);
                File[] ac=new File(scan,"roms/"+p.id+"/capas").listFiles();
                if(ac!=null)for(File z:ac)UsbStorage.addToIndex(z,p,bCover);}
            List<File> swRl=sweep.get(p.id);
            if(swRl!=null)for(File z:swRl)aeRl.put(z.getAbsolutePath(),z);
            // Consoles with no files get no key in entriesByPlatform.
            if(aeRl.isEmpty())continue;
            File[] rl=aeRl.values().toArray(new File[0]);
            f=new ArrayList<>();
            //cueBases: lower-case base names of the .cue files; a .bin with
            //the same base is that cue's track and is not listed by itself
            Set<String> cueBases=new HashSet<>();
            // E.g. "Game.CUE" adds "game", so "game.bin" is hidden but "game (track 2).bin" is
            // not.
            for(File cf:rl)if(cf.getName().toLowerCase(Locale.US).endsWith(".cue")){String bb=cf.getName();int cd=bb.lastIndexOf('.');if(cd>=0)bb=bb.substring(0,cd);cueBases.add(bb.toLowerCase(Locale.US));}
            for(File rf:rl){if(!rf.isFile()||rf.getName().startsWith("."))continue;
                String ext=UsbStorage.getExtension(rf.getName());
                // Archives are kept even when their extension is not in the console's list.
                if(!p.extensions.contains(ext)&&!GameFileUtils.isArchive(rf))continue;
                if("bin".equals(ext)){String b2=rf.getName();int cd=b2.lastIndexOf('.');if(cd>=0)b2=b2.substring(0,cd);if(cueBases.contains(b2.toLowerCase(Locale.US)))continue;}
                f.add(new GameEntry(rf,p));}
            String key=p.id;
            //covers of this console first, then the shared "*" covers
            Map<String,File> aeCovers=bCover.get(key);
            Map<String,File> aeGlobal=bCover.get("*");
            for(GameEntry aeE:f){
                String aeKey=UsbStorage.normalizeTitle(aeE.title);
                aeE.cover=aeCovers!=null?aeCovers.get(aeKey):null;
                if(aeE.cover==null&&aeGlobal!=null)aeE.cover=aeGlobal.get(aeKey);
                // consolesWithCovers records each console that has at least one cover.
                if(aeE.cover!=null)o.consolesWithCovers.add(key);}
            Collections.sort(f,new EntryNameComparator(bsCol,0));
            o.entriesByPlatform.put(key,f);}
        //whether any removable volume is mounted
        boolean mounted=false;
        StorageManager pendSm=(StorageManager)a.getSystemService(Context.STORAGE_SERVICE);
        // mounted is true if any removable volume is mounted, whether or not games were found on
        // it.
        if(pendSm!=null)for(StorageVolume vol:pendSm.getStorageVolumes())
            if(vol.isRemovable()&&Environment.MEDIA_MOUNTED.equals(vol.getState())){mounted=true;break;}
        a.mainHandler.post(new StatusUpdater(a,animated,mounted,o,fromCache));
    }
}
