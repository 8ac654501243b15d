// Stand-in for the INFOnline measurement library's event base class de.infonline.lib.IOLEvent (not
// served): what IOLSession.logEvent takes.
package de.infonline.lib;

public abstract class IOLEvent {
    private final Enum<?> type;
    private final String category;
    private final String comment;

    IOLEvent(Enum<?> type, String category, String comment) {
        this.type = type;
        this.category = category;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + type + ", " + category + ", " + comment + ")";
    }
}
