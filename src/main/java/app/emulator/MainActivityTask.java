/*
 * Runs one of several activity jobs, picked by mode: 0 recomputes tile sizes and refreshes the
 * grid, 1 syncs the selected tile with grid focus, 2 builds and shows the welcome overlay with
 * three steps and a join QR code, 3 checks the all-files permission, and any other mode checks the
 * update mirrors over the network. The last mode makes blocking downloads, so it must run off the
 * UI thread, and it posts its result back through mainHandler.
 */
package app.emulator;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverix.tv.MainActivity;
import com.lanverix.tv.PadService;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void run() {
        MainActivity a=activity;
        switch(mode){
            case 0:{GameGridAdapter a1=a.gridAdapter;
        // Sizes must be recomputed before notifyDataSetChanged so that the rebound cards use the
        // new tile height.
        a1.updateTileSize();a1.notifyDataSetChanged();}break;
            case 1:a.setSelectedTile(a.gameGrid.isFocused()
                ?a.gameGrid.getSelectedView():null);break;
            case 2:{
        LinearLayout box=new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(30),a.dp(26),a.dp(30),a.dp(26));
        box.setBackground(a.cardBackground());
        LinearLayout head=new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView lg=a.createLogo(64);
        head.addView(lg,new LinearLayout.LayoutParams(a.dp(64),a.dp(64)));
        LinearLayout heading=new LinearLayout(a);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(a.dp(18),0,0,0);
        TextView mark=a.createMonoText("BEM-VINDO AO SOFÁ PLAY",11,0xFFC9FF43,true);
        mark.setLetterSpacing(0.2f);
        heading.addView(mark);
        heading.addView(a.createTextView("Jogue em 3 passos",26,0xFFF1EEF8,true));
        head.addView(heading);
        box.addView(head);
        LinearLayout steps=new LinearLayout(a);
        steps.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout stepCol=new LinearLayout(a);
        stepCol.setOrientation(LinearLayout.VERTICAL);
        // Without "All files" access on Android 11+, the games have to go
        // into the app's own folder on the pendrive.
        boolean mustUseAppFolder=!UsbStorage.hasStorageAccess(a)
                &&Build.VERSION.SDK_INT>=Build.VERSION_CODES.R
                &&(a.prefs.getBoolean("no_all_files_switch",false)
                ||a.findAllFilesIntent()==null);
        String step1=mustUseAppFolder
                ?"Na pasta do Sofá Play no pendrive (mostramos onde a seguir)."
                :"Em qualquer pasta. Conecte na TV e eles aparecem sozinhos.";
        stepCol.addView(a.createStepRow("1","Coloque seus jogos num pendrive",step1));
        stepCol.addView(a.createStepRow("2","Escaneie o QR code com o celular",
                "O celular vira o controle. Até 4 jogadores, sem instalar nada."));
        stepCol.addView(a.createStepRow("3","Escolha o jogo e divirta-se",
                "Na primeira vez de cada console o emulador é baixado (precisa de internet)."));
        // Zero width with weight 1 lets the step column take whatever width the fixed-size QR code
        // leaves.
        steps.addView(stepCol,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));

    //QR code with the join URL, so a phone can connect as a controller
    ImageView qr=new ImageView(a);
    // The QR bitmap is rendered at 150 dp to match the image view's inner area.
    qr.setImageBitmap(GameFileUtils.renderQrBitmap(PadService.getJoinUrl(),a.dp(150)));
    qr.setBackgroundColor(0xFFFFFFFF);qr.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));
    // 166 dp is the 150 dp bitmap plus 8 dp of padding on each side.
    LinearLayout.LayoutParams qrLp=new LinearLayout.LayoutParams(a.dp(166),a.dp(166));
    qrLp.setMarginStart(a.dp(20));
    steps.addView(qr,qrLp);
        box.addView(steps);
        TextView note=a.createMonoText("Use apenas jogos e BIOS que você possui.",10,0xFF6D6FA0,false);
        note.setPadding(0,a.dp(14),0,a.dp(14));
        box.addView(note);
        SelectorFrame cta=new SelectorFrame(a);
        cta.content.setGravity(Gravity.CENTER);
        cta.content.addView(a.createTextView("Começar",17,0xFFF1EEF8,true));
        cta.setOnClickListener(new MenuClickListener(a,2));
        box.addView(cta,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,a.dp(52)));
        // The button takes focus only after showOverlay has put the box on screen.
        a.showOverlay(box,720);cta.requestFocus();break;}
            case 3:a.checkAllFilesPermission();break;
            default:{//check the mirrors in turn; the first one that
        //answers decides whether an update is offered
        HttpRequest u=null;
        // Mirrors are tried in order. The break after a successful parse ends the loop, so a later
        // mirror is used only when an earlier one throws.
        for(String base:GameFileUtils.mirrorUrls){try{byte[] data=GameFileUtils.downloadBytes(base+"version.json");
            String rawJson=new String(data,"UTF-8");
            JSONObject o=new JSONObject(rawJson);long remote=o.getLong("versionCode");
            long logged=Long.MAX_VALUE;
            try{logged=a.getPackageManager().getPackageInfo(a.getPackageName(),0).getLongVersionCode();}
            catch(PackageManager.NameNotFoundException ignored){}
            Log.i("LanveRixUpdate",base+": "+remote+", installed "+logged);
            // Long.MAX_VALUE when the package lookup fails makes remote>installed false, so no
            // update is offered.
            long installed=Long.MAX_VALUE;
            try{installed=a.getPackageManager().getPackageInfo(a.getPackageName(),0).getLongVersionCode();}
            catch(PackageManager.NameNotFoundException ignored){}
            // The APK name falls back to "lanverix.apk" when version.json has none.
            if(remote>installed){u=new HttpRequest(o.optString("versionName"),o.optString("notes"),
                    o.optString("apk","lanverix.apk"),base,1);}
            break;}
        catch(Exception e){Log.w("LanveRixUpdate","update check failed at "+base+": "+e);}}
        if(u!=null){
            //show the update prompt after a short delay
            a.mainHandler.postDelayed(new DispatchTask(a,u,1),1500);
        }}break;}
    }
}
