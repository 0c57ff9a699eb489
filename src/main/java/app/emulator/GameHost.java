package app.emulator;

/** Marks the activity that runs a game. */
public interface GameHost {
}
