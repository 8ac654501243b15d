/*
 * Builds or reuses the CloudManager for the current app identity, using the app config and the
 * stored device identity. A manager whose appId and account id match the current ones is kept and
 * asked for an incremental sync. Otherwise a new manager with its own storage directory is
 * created, merged from an old anonymous manager of the same appId when an account id is now
 * present, and started. Any failure is reported as a manager error and yields null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.AppConfig;

import java.io.File;
import java.util.Objects;

public class CloudManagerFactory {

	public CloudManager getOrCreateManager(CloudManager inst)
	{
		try {
			AppConfig config = App.getInstance().getState().getConfig();
			String baseUrl = config.getParameter("PITCService");
			// Both URLs get a trailing slash, so "svc" becomes "svc/" and endpoint names can be
			// appended directly.
			baseUrl = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");

			String contentUrl = config.getParameter("PITCContentUrl");
			contentUrl = (contentUrl.endsWith("/") ? contentUrl : contentUrl + "/");

			String appId = DeviceIdentity.getInstance().getStoredToken();
			String ssoId = DeviceIdentity.getInstance().getStoredEmail();

			if (inst != null && Objects.equals(inst.getAppId(), appId) && ((inst.getSsoId() == null && ssoId == null) || (ssoId!=null && ssoId.equals(inst.getSsoId()))))
			{
				inst.requestIncrementalSync();
				return inst;
			}

			File cloudDir = App.getInstance().getFilesDir();
			String appName = com.obnomex.p4p.AppConfig.instance.getDefaultName();
			String dirName = "cm" + DeviceIdentity.md5((ssoId == null ? appId : ssoId) + appName);
			File storeDir = new File(cloudDir, dirName);

			if (!storeDir.exists())
				storeDir.mkdirs();
			String encryptionKey = com.obnomex.p4p.AppConfig.instance.keyT;
            CloudManager manager = new CloudManager(storeDir, com.obnomex.p4p.AppConfig.instance.appName, encryptionKey, baseUrl, contentUrl, appId, ssoId);
            if(inst!=null && Objects.equals(inst.getAppId(), manager.getAppId()) && inst.getSsoId()==null && manager.getSsoId()!=null)
                manager.mergeToSso(inst);
            manager.startInit();
            return manager;
        }
		catch(Throwable t)
		{
			CloudManagerErrorEvent.managerError(null,t);
			return null;
		}
	}
}
