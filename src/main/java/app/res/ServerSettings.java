/*
 * Fixes the build stage to AppConfig's LIVE value at compile time.
 */
package app.res;

import com.obnomex.p4p.AppConfig;

public final class ServerSettings {

	public static final AppConfig.BuildStage buildStage = AppConfig.BuildStage.LIVE;
}
