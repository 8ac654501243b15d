package app.analytics;

import java.util.Map;

/**
 * Supplies the device id and the common parameters attached to every send.
 */
public interface ParamProvider {

	/** Liefert die Geräte-ID, die als "udid" gesendet wird */
	public String getUdid();
	
	/** Füllt zusätzliche Parameter, die als "cp" mit den Events gesendet werden */
	public void fillParams( Map<String, Object> vars );
}
