package com.obnomex.p4p;

import com.obnomex.p4p.model.RemoteConfig;
import com.obnomex.util.HttpClient;

public class ResourceSyncThread extends Thread {

    @Override
    public void run() {

        for (int i = AppConfig.retryCount; i > 0 && !DeviceIdentity.isNetworkAvailable(); i--) {
            //wait for network state to be determined
            try {
                Thread.sleep(1000);
            } catch (Throwable e) {
                ;
            }
        }

        if(!DeviceIdentity.isNetworkAvailable()) {
            return;
        }

        if(App.getInstance().getState()!=null && App.getInstance().getState().getRemoteConfig()!=null){

            for(RemoteConfig.FileEntry entry: App.getInstance().getState().getRemoteConfig().getFiles()){
                try {
                    if(App.getInstance().getImageLoader().needsUpdate(entry.name, entry.modified)){
                        HttpClient.Result<String> result = HttpClient.getString(entry.url);
                        if(result.isSuccess()) {
                            App.getInstance().getImageLoader().store(entry.name, result.getValue(), entry.modified);
                        }
                    }
                }catch(Throwable t){
                    ;
                }
            }


        }

    }
}
