/*
 * Static catalog of supported consoles, with lookups into it. consoles holds the Console objects.
 * extensionsById maps a console id to the extensions of loose game files, and aliasesById maps an
 * id to other names for it. findByExtension walks the extension table and turns the matching id
 * into a Console through findById, which scans consoles in order; null means no match.
 */
package app.emulator;

/**
 * The id-keyed tables use the same ids as the id field that findById matches.
 */
public abstract class ConsoleCatalog {
    /**
     * findById returns the first entry whose id matches, so the order of this array decides the
     * result if two entries ever share an id.
     */
    public static final Console[] consoles = {
        new Console("nes", "NES / Famicom", "NES", -41132, "fceumm", "nes,fds,unf,zip", null, false),
        new Console("snes", "SNES / Super Famicom", "SNES", -9844737, "snes9x2010", "smc,sfc,fig,zip", null, false),
        new Console("gb", "Game Boy / Color", "GB/GBC", -5714107, "gambatte", "gb,gbc,zip", null, false),
        new Console("gba", "Game Boy Advance", "GBA", -6386433, "gpsp", "gba,zip", "gba_bios.bin (opcional)", false),
        new Console("mastersystem", "Master System", "MASTER", -10711553, "picodrive", "sms,zip", null, false),
        new Console("megadrive", "Mega Drive / Genesis", "MEGA", -41132, "picodrive", "md,gen,smd,bin,zip", null, false),
        new Console("gamegear", "Game Gear", "GAME GEAR", -12337198, "genesis_plus_gx", "gg,zip", null, false),
        new Console("psx", "PlayStation", "PS1", -2369327, "pcsx_rearmed", "cue,chd,pbp,m3u,iso,img", "scph5501.bin (recomendado)", false),
        new Console("arcade", "Arcade / Neo Geo", "ARCADE", -3539133, "fbneo", "zip,7z", "neogeo.zip p/ Neo Geo", false),
        new Console("atari2600", "Atari 2600", "A2600", -1006773, "stella2014", "a26,bin,zip", null, false),
        new Console("pce", "PC Engine / TurboGrafx", "PCE", -1119777, "mednafen_pce_fast", "pce,cue,chd,zip", null, false),
        new Console("ngp", "Neo Geo Pocket", "NGP", -8532763, "mednafen_ngp", "ngp,ngc,zip", null, false),
        new Console("n64", "Nintendo 64", "N64", -537275, "mupen64plus_next_gles3", "z64,n64,v64,zip", null, true)
    };

    /**
     * Rows are checked top to bottom. There is no "arcade" row and no archive extension such as
     * zip or 7z, so findByExtension never returns the arcade console and never matches an archive
     * stored inside an archive.
     */
    public static final String[][] extensionsById = {
        {"nes", "nes,fds,unf"},
        {"snes", "smc,sfc,fig"},
        {"gb", "gb,gbc"},
        {"gba", "gba"},
        {"mastersystem", "sms"},
        {"megadrive", "md,gen,smd"},
        {"gamegear", "gg"},
        {"atari2600", "a26"},
        {"pce", "pce"},
        {"ngp", "ngp,ngc"},
        {"n64", "z64,n64,v64"},
        {"psx", "cue,pbp,m3u"}
    };

    /**
     * Each row pairs an id with comma-separated lowercase names written without spaces or
     * punctuation, for example turbografx16.
     */
    public static final String[][] aliasesById = {
        {"nes", "nes,famicom,nintendo,nintendinho,nintendo8bits,fds"},
        {"snes", "snes,supernintendo,superfamicom,sfc,supernes,nintendo16bits"},
        {"gb", "gb,gbc,gameboy,gameboycolor,gameboycolour"},
        {"gba", "gba,gameboyadvance,advance"},
        {"mastersystem", "mastersystem,sms,segamastersystem,master"},
        {"megadrive", "megadrive,genesis,segagenesis,segamegadrive,md,gen"},
        {"gamegear", "gamegear,gg,segagamegear"},
        {"n64", "n64,nintendo64"},
        {"psx", "psx,ps1,psone,playstation,playstation1,sonyplaystation"},
        {"pce", "pce,pcengine,turbografx,turbografx16,tg16"},
        {"ngp", "ngp,ngpc,neogeopocket,neogeopocketcolor"},
        {"atari2600", "atari,atari2600,a2600,2600"},
        {"arcade", "arcade,mame,fba,fbneo,finalburn,neogeo,cps1,cps2,cps3"}
    };

    public static Console findById(String id) {
        for (Console console : consoles) {
            // Exact, case-sensitive match on id; an unknown or null id returns null.
            if (console.id.equals(id)) {
                return console;
            }
        }
        return null;
    }

    /**
     * The comparison is exact and case-sensitive against each comma-separated candidate, and the
     * first matching row wins. For example, "gbc" is found in the gb row, so the result is
     * findById("gb"). An extension found in no row returns null.
     */
    public static Console findByExtension(String extension) {
        for (String[] entry : extensionsById) {
            for (String candidate : entry[1].split(",")) {
                if (candidate.equals(extension)) {
                    return findById(entry[0]);
                }
            }
        }
        return null;
    }
}
