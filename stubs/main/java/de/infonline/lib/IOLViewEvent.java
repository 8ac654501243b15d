// Stand-in for the INFOnline measurement library's de.infonline.lib.IOLViewEvent (not served).
package de.infonline.lib;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType {
        Appeared, Disappeared
    }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
