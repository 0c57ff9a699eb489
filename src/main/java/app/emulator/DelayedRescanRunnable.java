package app.emulator;

//rescans once the storage broadcast has had time to settle
public final class DelayedRescanRunnable implements Runnable {
    public final MountReceiver receiver;
    public final boolean mounted;

    public DelayedRescanRunnable(MountReceiver receiver, boolean mounted) {
        this.receiver = receiver;
        this.mounted = mounted;
    }

    @Override public final void run(){
        // The flag tells startScan whether the event was a mount.
        receiver.activity.startScan(false,mounted);}
}
