// Stand-in for the INFOnline measurement library's de.infonline.lib.IOLSessionPrivacySetting (not served).
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
