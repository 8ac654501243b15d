/*
 * Process-wide entry point to the in-app message store, wrapping one InappMessageManager created
 * by init. init derives a per-device file name and key, creates the ".inappmsgs" directory and
 * runs a first load. Until init has succeeded, the list getters return empty lists and the other
 * forwarding calls return without effect. Each forwarding call passes the configured default name
 * and the device key along with the listener.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.HttpClient;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InappMessageManager2 {
    /**
     * Set only by a successful init and shared by all callers; getInstance alone does not set it.
     */
    private static boolean initialized;
    private static InappMessageManager2 instance;
    private InappMessageManager cache;
    private File directory;

    private InappMessageManager2(){

    }

    public static boolean init(String fetchUrl,String confirmUrl,int capacity){
        // An empty URL rejects init and leaves any earlier state unchanged.
        if(TextUtils.isEmpty(fetchUrl)||TextUtils.isEmpty(confirmUrl)) return false;

        // The store file is named by the MD5 of the device key with ".iamsg" appended, which gives
        // a fixed name per device key. The store key is the device key passed through AppConfig's
        // encryptWithKeyQ.
        String deviceMd5 = DeviceIdentity.md5(DeviceIdentity.getInstance().getDeviceKey()+".iamsg");
        File file = new File(App.getInstance().getFilesDirectory(),deviceMd5);
        // file.exists() tells the manager whether a stored file is already present.
        InappMessageManager manager = new InappMessageManager(file.getAbsolutePath(),
                AppConfig.instance.encryptWithKeyQ(DeviceIdentity.getInstance().getDeviceKey()),
                fetchUrl,confirmUrl,file.exists(),capacity);

        // An existing instance is reused and only its manager is replaced, so a repeated init
        // swaps the store behind earlier callers.
        if(instance==null) instance = new InappMessageManager2();
        instance.cache = manager;

        instance.directory = new File(App.getInstance().getFilesDirectory(),".inappmsgs");
        if(!instance.directory.isDirectory()) instance.directory.mkdirs();

        initialized = true;
        // Runs the first load with no listener.
        instance.load(null);
        return true;
    }


    public static InappMessageManager2 getInstance(){
        if(instance==null){
            instance = new InappMessageManager2();
        }
        return instance;
    }


    /**
     * Builds an HTTP client from the keyT and keyV values in AppConfig.
     */
    static OkHttpClient createRequestClient(){
        AppConfig config = AppConfig.instance;
        return HttpClient.create(config.keyT,config.keyV);
    }


    public List<InappMessage> getMessages(){
        if(!initialized) return new ArrayList<InappMessage>(1);
        // Calls load with no listener before reading, so every call goes through sendAll first.
        load(null);
        return cache.getMessages();
    }


    public void load(InappMessageListener list){
        if(!initialized) return;
        cache.sendAll(list, AppConfig.instance.getDefaultName(), DeviceIdentity.getInstance().getDeviceKey());
    }

    public void processMessage(InappMessageListener list,InappMessage msg){
        processMessageWithFlag(list,msg,false);
    }
    /**
     * shouldResend is passed through to the manager; processMessage sends false.
     */
    public void processMessageWithFlag(InappMessageListener list,InappMessage msg,boolean shouldResend){
        if(!initialized) return;
        cache.sendMessage(list,AppConfig.instance.getDefaultName(),DeviceIdentity.getInstance().getDeviceKey(),msg,shouldResend);
    }


    public void loadWithFlag(InappMessageListener list,boolean sync){
        if(!initialized) return;
        cache.fetchMessages(list, AppConfig.instance.getDefaultName(), DeviceIdentity.getInstance().getDeviceKey(),sync);
    }


    /**
     * Null until init has run.
     */
    public File getDirectory() {
        return directory;
    }

    public List<InappMessage> getCachedMessages() {
        if(!initialized) return new ArrayList<InappMessage>(1);
        return cache.getStoredMessages();
    }

    /**
     * Same as loadWithFlag with no listener and sync set to true.
     */
    public void refresh() {
        if(!initialized) return;
        loadWithFlag(null,true);
    }
}
