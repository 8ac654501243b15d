/*
 * A background thread that waits up to AppConfig.retryCount seconds for the network. It then
 * downloads each file named in the app config's file list whose stored copy the text store reports
 * as needing an update, and stores the text with its modification stamp.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpClient;

public class ResourceSyncThread extends Thread {

    @Override
    public void run() {

        // Polls once a second until the network is seen or the retries run out, and an interrupted
        // sleep is ignored.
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

        if(App.getInstance().getState()!=null && App.getInstance().getState().getConfig()!=null){

            for(com.obnomex.p4p.model.AppConfig.FileEntry entry: App.getInstance().getState().getConfig().getFiles()){
                try {
                    // Only a successful response is stored, so a failed fetch keeps the old text
                    // and its old stamp, and the file is retried on the next run. An exception
                    // skips only this entry.
                    if(App.getInstance().getTextStore().needsUpdate(entry.name, entry.modified)){
                        HttpClient.Response<String> result = HttpClient.get(entry.url);
                        if(result.isOk()) {
                            App.getInstance().getTextStore().store(entry.name, result.getResult(), entry.modified);
                        }
                    }
                }catch(Throwable t){
                    ;
                }
            }


        }

    }
}
