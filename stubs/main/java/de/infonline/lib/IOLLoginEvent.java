// Stand-in for the INFOnline measurement library's de.infonline.lib.IOLLoginEvent (not served).
package de.infonline.lib;

public class IOLLoginEvent extends IOLEvent {
    public enum IOLLoginEventType {
        Succeeded, Failed
    }

    public IOLLoginEvent(IOLLoginEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
