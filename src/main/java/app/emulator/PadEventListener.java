/*
 * Receives the four ints of a PadEvent, unpacked by DispatchTask.
 */
package app.emulator;

public interface PadEventListener {
    void onPadEvent(int first, int second, int third, int fourth);
}
