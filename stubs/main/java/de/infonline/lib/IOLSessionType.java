// Stand-in for the INFOnline measurement library's de.infonline.lib.IOLSessionType (not served).
package de.infonline.lib;

public enum IOLSessionType {
    SZM
}
