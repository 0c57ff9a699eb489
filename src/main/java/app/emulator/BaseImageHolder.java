package app.emulator;

/** Marks a view that a cover bitmap is loaded into. */
public interface BaseImageHolder {
}
