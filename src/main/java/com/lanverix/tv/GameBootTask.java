package com.lanverix.tv;

import app.emulator.CoreDownloader;
import app.emulator.DispatchTask;
import app.emulator.GameActivityRef;
import app.emulator.GameFileUtils;
import app.emulator.Console;
import app.emulator.ConsoleCatalog;
import app.emulator.GameActivityTask;
import app.emulator.GameLoadResultTask;

import java.io.IOException;

// Roda em worker thread: baixa o core, extrai a ROM se preciso e liga o engine.
// Resultados voltam via runOnUiThread.
public final class GameBootTask implements Runnable {
    public final GameActivity activity;
    public final String system, rom, title;

    public GameBootTask(GameActivity activity, String system, String rom, String title) {
        this.activity = activity; this.system = system; this.rom = rom; this.title = title;
    }

    @Override
    public final void run() {
        GameActivity ga = activity;
        String coreName = (String) CoreDownloader.coresBySystem.get(system);
        Console console = ConsoleCatalog.findById(system);
        try {
            java.io.File core = CoreDownloader.fetchCore(ga, coreName, new GameActivityRef(ga));
            java.io.File saves = new java.io.File(ga.getFilesDir(), "saves");
            java.io.File sys = new java.io.File(ga.getFilesDir(), "system");
            saves.mkdirs(); sys.mkdirs();
            // Save files are named after the given ROM file, not the extracted one. Example: rom
            // /x/Game.zip gives saves/Game.zip.srm and saves/Game.zip.state.
            String base = new java.io.File(saves, new java.io.File(rom).getName()).getPath();

            String romArg = rom;
            // Archives are extracted only for a known system. Otherwise the path goes to the
            // engine as is.
            if (GameFileUtils.isArchive(new java.io.File(rom)) && console != null) {
                ga.runOnUiThread(new GameActivityTask(ga, 3));
                // extrai pro cache
                java.io.File targetDir = new java.io.File(ga.getCacheDir(), "unpacked");
                // Wiped before each extraction, so only one extracted game is kept.
                GameActivity.deleteRecursively(targetDir);
                java.io.File extracted = GameFileUtils.extractArchive(
                        new java.io.File(rom), console, targetDir);
                if (extracted == null) {
                    String msg = "Esse arquivo compactado não tem um jogo de "
                                    + console.shortName + ".\nAperte VOLTAR.";
                    ga.runOnUiThread(new DispatchTask(ga, msg, 0));
                    return;
                }
                romArg = extracted.getPath();
            }

            // A Activity já foi destruída durante o download ou a extração: não liga.
            if (ga.destroyed) return;

            // Flag antes do start.
            Engine.useStick = "n64".equals(system);

            // Returns 0 on success, which also sets Engine.running.
            int code = Engine.launch(core.getPath(), romArg,
                    sys.getPath(), saves.getPath(), base + ".srm", base + ".state");

            // Código 1: descarta o core baixado pro próximo boot baixar de novo
            if (code == 1) core.delete();

            boolean ok = (code == 0);
            // onDestroy may run while start is blocking. engineReady was never set then, so
            // onDestroy doesn't stop the engine and this thread must.
            if (ok && ga.destroyed) {
                // A Activity foi destruída enquanto o engine ligava: para ele aqui.
                Engine.stopGame();
                return;
            }
            // The UI gets a result only if the launch failed or the activity is still alive.
            ga.runOnUiThread(new GameLoadResultTask(ga, ok, code, console, system, title));

        } catch (IOException e) {
            ga.runOnUiThread(new DispatchTask(ga, "Não deu para baixar o emulador.\nConfira a internet da TV e tente de novo.", 0));
        } catch (Exception e) {
            ga.runOnUiThread(new DispatchTask(ga, "Algo deu errado ao abrir o jogo.\nAperte VOLTAR.", 0));
        }
    }
}
