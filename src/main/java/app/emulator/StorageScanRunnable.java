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
        boolean hasAccess=UsbStorage.hasStorageAccess(a);
        //roots: the known folder names on each removable volume and on shared storage
        List<File> roots=new ArrayList<>();
        // Pendrive and shared-storage roots are added only with storage access; without it, only
        // the app folders below are used.
        if(hasAccess){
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
        HashMap<String,Map<String,File>> coverIndex=new HashMap<>();
        List<GameEntry> entries;
        if(hasAccess)for(File scan:UsbStorage.getRemovableRoots(a))UsbStorage.scanDirectory(scan,0,null,sweep,coverIndex);
        for(int sd=0;sd<appDirs.size();sd++){int before=0;
            for(List<File> swept:sweep.values())before+=swept.size();
            UsbStorage.scanDirectory(appDirs.get(sd),0,null,sweep,coverIndex);
            if(sd>0){int after=0;
                for(List<File> swept:sweep.values())after+=swept.size();}
        }
        if(hasAccess&&o.rootDir==null)sweep.isEmpty();
        // The pt-BR collator sorts accented titles next to their base letters.
        Collator collator=Collator.getInstance(new Locale("pt","BR"));
        //per console: roms/<console>, its capas folder and the swept files
        for(Console p:ConsoleCatalog.consoles){
            // Keyed by absolute path, so a file found both under roms/<console> and in the sweep
            // is listed once, in first-found order.
            LinkedHashMap<String,File> found=new LinkedHashMap<>();
            // listFiles returns null for a missing folder, which is skipped.
            for(File scan:roots){File[] files=new File(scan,"roms/"+p.id).listFiles();if(files!=null)for(File z:files)found.put(z.getAbsolutePath(),z);
                File[] covers=new File(scan,"roms/"+p.id+"/capas").listFiles();
                if(covers!=null)for(File z:covers)UsbStorage.addToIndex(z,p,coverIndex);}
            List<File> swept=sweep.get(p.id);
            if(swept!=null)for(File z:swept)found.put(z.getAbsolutePath(),z);
            // Consoles with no files get no key in entriesByPlatform.
            if(found.isEmpty())continue;
            File[] files=found.values().toArray(new File[0]);
            entries=new ArrayList<>();
            //cueBases: lower-case base names of the .cue files; a .bin with
            //the same base is that cue's track and is not listed by itself
            Set<String> cueBases=new HashSet<>();
            // E.g. "Game.CUE" adds "game", so "game.bin" is hidden but "game (track 2).bin" is
            // not.
            for(File cf:files)if(cf.getName().toLowerCase(Locale.US).endsWith(".cue")){String base=cf.getName();int dot=base.lastIndexOf('.');if(dot>=0)base=base.substring(0,dot);cueBases.add(base.toLowerCase(Locale.US));}
            for(File rf:files){if(!rf.isFile()||rf.getName().startsWith("."))continue;
                String ext=UsbStorage.getExtension(rf.getName());
                // Archives are kept even when their extension is not in the console's list.
                if(!p.extensions.contains(ext)&&!GameFileUtils.isArchive(rf))continue;
                if("bin".equals(ext)){String base=rf.getName();int dot=base.lastIndexOf('.');if(dot>=0)base=base.substring(0,dot);if(cueBases.contains(base.toLowerCase(Locale.US)))continue;}
                entries.add(new GameEntry(rf,p));}
            String key=p.id;
            //covers of this console first, then the shared "*" covers
            Map<String,File> consoleCovers=coverIndex.get(key);
            Map<String,File> sharedCovers=coverIndex.get("*");
            for(GameEntry entry:entries){
                String titleKey=UsbStorage.normalizeTitle(entry.title);
                entry.cover=consoleCovers!=null?consoleCovers.get(titleKey):null;
                if(entry.cover==null&&sharedCovers!=null)entry.cover=sharedCovers.get(titleKey);
                // consolesWithCovers records each console that has at least one cover.
                if(entry.cover!=null)o.consolesWithCovers.add(key);}
            Collections.sort(entries,new EntryNameComparator(collator,0));
            o.entriesByPlatform.put(key,entries);}
        //whether any removable volume is mounted
        boolean mounted=false;
        StorageManager storageManager=(StorageManager)a.getSystemService(Context.STORAGE_SERVICE);
        // mounted is true if any removable volume is mounted, whether or not games were found on
        // it.
        if(storageManager!=null)for(StorageVolume vol:storageManager.getStorageVolumes())
            if(vol.isRemovable()&&Environment.MEDIA_MOUNTED.equals(vol.getState())){mounted=true;break;}
        a.mainHandler.post(new StatusUpdater(a,animated,mounted,o,fromCache));
    }
}
