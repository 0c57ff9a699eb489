/*
 * Immutable four-int message; DispatchTask's default branch passes first to fourth, in that order,
 * to onPadEvent.
 */
package app.emulator;

/** One input message of a phone: handed to a PadEventListener on the main thread. */
public final class PadEvent {
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;

    public PadEvent(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
