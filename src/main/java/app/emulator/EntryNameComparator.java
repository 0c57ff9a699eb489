package app.emulator;

import java.text.Collator;
import java.util.Comparator;

public final class EntryNameComparator implements Comparator {
    public final Collator collator;

    public final int mode;

    public EntryNameComparator(Collator collator, int mode) {
        this.mode = mode;
        this.collator = collator;
    }

    /**
     * Orders GameEntry objects by title through the collator, so the order follows the
     * collator's locale and strength; every mode value compares the same way.
     */
    @Override
    public final int compare(Object first, Object second) {
        GameEntry firstEntry = (GameEntry) first;
        GameEntry secondEntry = (GameEntry) second;
        switch (mode) {
            case 0:
                return collator.compare(firstEntry.title, secondEntry.title);
            default:
                return collator.compare(firstEntry.title, secondEntry.title);
        }
    }
}
