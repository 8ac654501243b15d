package com.obnomex.p4p;

import android.net.Uri;
import android.os.Build;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

public class P4PHttp {
    /**
     * Timeouts are in milliseconds. They are read only when a client is built, so a client already
     * cached by getAuthClient keeps the values it was built with.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    public int writeTimeout = 60000;

    ////////////////////////////////////////////////////////////////////
    public static final e.u JSON_MEDIA_TYPE = e.u.a("application/json; charset=utf-8");
    private static final e.u OCTET_STREAM_TYPE = e.u.a("application/octet-stream");
    private static final e.u PLAIN_TEXT_TYPE = e.u.a("text/plain; charset=utf-8");
    private static final e.u XML_MEDIA_TYPE = e.u.a("text/xml; charset=utf-8");

    ////////////////////////////////////////////////////////////////////
    private e.w client;
    private HashMap<String, e.w> clientCache = new HashMap<String, e.w>();

    public static enum HttpMethod{
        GET, POST, PUT, HEAD, DELETE
    }

    public static class HttpResponse{
        protected e.b0 response = null;
        protected String body = null;

        protected Throwable requestError = null;
        protected Throwable handlerError = null;

        protected HttpResponse(HttpCall call, e.b0 response){
            this.response = response;
        }

        protected HttpResponse(HttpCall call, Throwable requestError){
            this.requestError = requestError;
        }

        public int getStatusCode(){
            // -1 means no response was received at all.
            if(response == null){
                return -1;
            } else{
                return response.c();
            }
        }

        public void setHandlerError(Throwable error){
            handlerError = error;
        }

        /**
         * Ignores handlerError, so a response whose body failed to be read still counts as
         * responded. isSuccessful also requires no handler error.
         */
        public boolean isResponded(){
            return response != null && requestError == null;
        }

        public String getBody(){
            return body;
        }

        /**
         * requestError takes precedence over handlerError. The result is null when neither is set.
         */
        public Throwable getError(){
            if(requestError != null){
                return requestError;
            }
            return handlerError;
        }

        public e.b0 getResponse() {
            return response;
        }

        public e.r getHeaders(){
            if(response == null){
                return null;
            } else{
                return response.e();
            }
        }

        public boolean isSuccessful(){
            return response != null && requestError == null && handlerError == null;
        }
    }

    public static class HttpCall{
        protected e.z request;
        protected HttpResponse result;
        protected AtomicBoolean running = new AtomicBoolean(false);

        protected ResponseHandler handler;
        protected e.w client;

        protected HttpCall(){

        }

        public HttpResponse execute() {
            // getAndSet lets only one execute run at a time on this call. A concurrent second call
            // returns null and sends nothing.
            if (running.getAndSet(true)) return null;
            running.set(true);
            try {
                e.b0 response = client.a(request).a(); // execute
                HttpResponse hr = new HttpResponse(this, response); // encapsulate response
                result = this.handler.handle(hr);
            } catch (Throwable e) {
                result = new HttpResponse(this, e);
            }
            // Clearing the flag lets the same call be executed again. Each run overwrites result.
            running.set(false);
            return result;
        }

        public HttpResponse getResult() {
            return result;
        }

        /**
         * The result is not returned here. When the call finishes or fails, it is posted as
         * "P4PHttp_asyncReqDone" with this call as payload, and is read via getResult.
         */
        public void enqueue(){
            client
                    .a(request)
                    .a(new e.f_2() {
                        @Override
                        public void a(e.e_2 call, e.b0 response) {
                            try {
                                HttpResponse hr = new HttpResponse(HttpCall.this, response);
                                result = handler.handle(hr);
                            } catch (Throwable e){
                                result = new HttpResponse(HttpCall.this, e);
                            }
                            running.set(false);
                            // Posted only after result is set and running is cleared, so
                            // subscribers see the final result.
                            EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
                        }

                        @Override
                        public void a(e.e_2 call, IOException e) {
                            result = new HttpResponse(HttpCall.this, e);
                            running.set(false);
                            EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
                        }
                    });
        }
    }

    public static class P4PRequestBuilder{
        protected e.z.b_2 request;
        protected Map<String, String> headers = new HashMap<String, String>();
        protected Map<String, String> headerMap;

        protected e.a0 body;
        protected HttpMethod method;
        protected ResponseHandler handler;

        protected Map<String, String> urlParams = new HashMap<String, String>();
        protected Map<String, String> bodyParams = new HashMap<String, String>();

        protected String fileField;
        protected File file;

        protected HttpCall call;
        protected e.w client;

        /**
         * For POST the query of the original url is copied into urlParams, because post() drops
         * the query from the request URL and build() re-sends it in the body. The fallback split
         * does not decode values and keeps only pairs with exactly one '='. For example,
         * "a=1&b&c=x=y" keeps only a=1.
         */
        protected P4PRequestBuilder(Uri url, HttpMethod method, e.z.b_2 request, e.w client){
            this.method = method;
            this.request = request;
            this.client = client;

            if(method == HttpMethod.POST){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (String param : url.getQueryParameterNames()) {
                        String value = url.getQueryParameter(param);
                        urlParams.put(param, value);
                    }
                } else{
                    String query = url.getQuery();
                    if(query != null){
                        String[] pairs = query.split("&");
                        for(int i=0;i<pairs.length;i++){
                            String[] keyVal = pairs[i].split("=");
                            if(keyVal.length == 2){
                                urlParams.put(keyVal[0], keyVal[1]);
                            }
                        }
                    }
                }
            }
        }

        public HttpCall build() {
            call = new HttpCall();
            call.client = client;
            DefaultRequestParams params = App.getInstance().getDataComponent();
            String userAgent = params.getUserAgent();
            request
                    .b("User-Agent", userAgent);

            if (headerMap != null) {
                this.request.a(e.r.a(headerMap));
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    this.request.b(key, value);
                }
            }

            // if not post request, do not include body and url params
            if (method == HttpMethod.GET) {

            } else if (method == HttpMethod.HEAD) {
                this.request.c();
            } else if (method == HttpMethod.DELETE) {
                this.request.b();
            } else if (method == HttpMethod.POST) {
                // URL parameters are put after body parameters, so the URL value wins on a
                // duplicate key. For example, bodyParams a=1 and url ?a=2 send a=2.
                Map<String, String> params2 = new HashMap<String, String>(bodyParams);

                for (Map.Entry<String, String> param : this.urlParams.entrySet()) {
                    params2.put(param.getKey(), param.getValue());
                }

                // With neither a body nor a file, the parameters are sent as a form, which is
                // empty when there are none. A body goes out as it is only when there are no
                // parameters. Otherwise it becomes one part of a multipart body after the
                // parameter parts.
                if (body == null && file == null) {
                    e.p.b_2 encoder = new e.p.b_2();
                    for (Map.Entry<String, String> param : params2.entrySet()) {
                        encoder.a(param.getKey(), param.getValue());
                    }
                    e.a0 form = encoder.a();
                    request.b(form);
                } else if (body != null) {
                    if (params2.isEmpty()) {
                        request.b(body);
                    } else {
                        e.v.a_2 requestBuilder = new e.v.a_2().a(e.v.f_3);
                        // add parameters
                        for (Map.Entry<String, String> param : params2.entrySet()) {
                            requestBuilder.a(param.getKey(), param.getValue());
                        }
                        // build
                        requestBuilder.a(body);
                        e.a0 multipart = requestBuilder.a();
                        request.b(multipart);
                    }
                } else if (file != null && this.fileField != null) {
                    e.v.a_2 requestBuilder = new e.v.a_2().a(e.v.f_3);
                    // add parameters
                    for (Map.Entry<String, String> param : params2.entrySet()) {
                        requestBuilder.a(param.getKey(), param.getValue());
                    }

                    // The file goes out as application/octet-stream under fileField, with its own
                    // name as the part's file name.
                    e.a0 fileBody = e.a0.a(OCTET_STREAM_TYPE, file);
                    // add file
                    requestBuilder.a(fileField, file.getName(), fileBody);
                    e.a0 multipart = requestBuilder.a();
                    this.request.b(multipart);
                }
            }

            call.request = request.a();
            // build call
            if (handler == null) {
                call.handler = new StringResponseHandler();
            } else {
                call.handler = handler;
            }
            return call;
        }

        public P4PRequestBuilder downloadTo(File file) {
            handler = new FileResponseHandler(file);
            return this;
        }

        public P4PRequestBuilder jsonBody(JSONObject json) {
            return this.jsonBody(json.toString());
        }

        /**
         * jsonBody and fileBody replace each other; whichever is called last decides the body.
         */
        public P4PRequestBuilder jsonBody(String json) {
            this.file = null;
            this.fileField = null;
            this.body = e.a0.a(P4PHttp.JSON_MEDIA_TYPE, json);
            return this;
        }

        public P4PRequestBuilder fileBody(String fileField, File file) {
            this.body = null;
            this.fileField = fileField;
            this.file = file;
            return this;
        }

        public P4PRequestBuilder addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public P4PRequestBuilder addBodyParams(Map<String, String> param) {
            this.bodyParams.putAll(param);
            return this;
        }

        public P4PRequestBuilder setHandler(ResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        public HttpResponse execute() {
            return this.build().execute();
        }

        public P4PRequestBuilder asString() {
            handler = new StringResponseHandler();
            return this;
        }

        public P4PRequestBuilder asZip() {
            handler = new ZipResponseHandler();
            return this;
        }
    }

    public static abstract class JsonResponseHandler implements ResponseHandler {
        @Override
        public final HttpResponse handle(HttpResponse hr){
            try {
                hr.response.a().c();
                // Read through a 32 KiB buffer and always decoded as UTF-8, whatever the response
                // declares.
                InputStream bis = new BufferedInputStream(hr.response.a().a(), 32*1024);
                Reader irs = new InputStreamReader(bis, "utf-8");
                JsonReader json = new JsonReader(irs);
                this.parse(json);
                json.close();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            } finally {
                // Runs even when parse throws; the error is kept as handlerError and hr is still
                // returned.
                hr.response.a().close();
            }
            return hr;
        }

        public abstract void parse(JsonReader reader);
    }

    protected static class StringResponseHandler implements ResponseHandler{
        @Override
        public HttpResponse handle(HttpResponse hr){
            try {
                // The whole body is held in memory as one string.
                hr.body = hr.response.a().f();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            }
            return hr;
        }
    }

    protected static class FileResponseHandler implements ResponseHandler {
        protected File file;
        protected FileResponseHandler(File file){
            this.file = file;
        }
        @Override
        public HttpResponse handle(HttpResponse hr){
            try {
                InputStream fis = hr.response.a().a();
                final byte[] data = new byte[102400];
                // An existing file is replaced, never appended to.
                if(file.exists()){
                    file.delete();
                }
                FileOutputStream fos = new FileOutputStream(file);
                // Copies in 100 KiB chunks until a negative count marks end of stream. A chunk
                // shorter than the buffer pauses 5 ms before the next read.
                int count = fis.read(data, 0, data.length);
                while (count >= 0){
                    fos.write(data, 0, count);
                    if(count < data.length){
                        try { Thread.sleep(5);} catch(Exception e2){}
                    }
                    count = FileUtils.readChunk(fis, data);
                }
                fis.close();
                fos.flush();
                fos.close();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            }
            return hr;
        }
    }

    protected static class ZipResponseHandler implements ResponseHandler{
        @Override
        public HttpResponse handle(HttpResponse hr){
            try {
                BufferedInputStream bis = new BufferedInputStream(hr.response.a().a());
                ZipInputStream zis = new ZipInputStream(bis);
                // Only the first entry is read. An empty archive leaves body null and sets no
                // error.
                if(zis.getNextEntry() == null){
                    return hr; // we do nothing
                }
                final byte[] data = new byte[102400];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read the first entry
                int count = zis.read(data, 0, data.length);
                while (count >= 0) {
                    baos.write(data, 0, count);
                    count = zis.read(data, 0, data.length);
                }
                zis.closeEntry();
                zis.close();
                baos.close();
                // The entry is held fully in memory and decoded as UTF-8.
                hr.body = new String(baos.toByteArray(), "utf-8");
            } catch (Throwable t) {
                hr.setHandlerError(t);
            }
            return hr;
        }
    }

    public static interface ResponseHandler{
        HttpResponse handle(HttpResponse hr);
    }

    P4PHttp() {
    }

    /**
     * get a signed request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder getSigned(String url) {
        return this.getSigned(Uri.parse(url));
    }

    /**
     * get a signed request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder getSigned(Uri url) {
        // Signed variants add the default query parameters and use the credential client from
        // getDefaultClient. The unsigned variants use getClient.
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri urlProcessed = params.appendDefaultParams(url);
        return this.get(urlProcessed, this.getDefaultClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(String url) {
        return this.get(url, this.getClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(String url, e.w client) {
        return this.get(Uri.parse(url), client);
    }

    /**
     * signed head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder headSigned(String url) {
        return this.headSigned(Uri.parse(url));
    }

    /**
     * signed head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder headSigned(Uri url) {
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri urlProcessed = params.appendDefaultParams(url);
        return this.head(urlProcessed, this.getDefaultClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(Uri url, e.w client) {
        e.z.b_2 request = new e.z.b_2();
        request.b(url.toString());
        // encapsulate request
        return new P4PRequestBuilder(url, HttpMethod.GET, request, client);
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(String url) {
        return this.head(url, this.getClient());
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(String url, e.w client) {
        return this.head(Uri.parse(url), client);
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(Uri url, e.w client) {
        e.z.b_2 request = new e.z.b_2();
        request.b(url.toString());
        return new P4PRequestBuilder(url, HttpMethod.HEAD, request, client);
    }

    /**
     * simple delete request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder delete(String url, e.w client) {
        return this.delete(Uri.parse(url), client);
    }

    /**
     * simple delete request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder delete(Uri url, e.w client) {
        // The query is left off the URL. Only POST copies it into urlParams, so a DELETE does not
        // carry it anywhere.
        String base = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        e.z.b_2 request = new e.z.b_2();
        request.b(base);
        // encapsulate request
        HttpMethod method = HttpMethod.DELETE;
        return new P4PRequestBuilder(url, method, request, client);
    }

    /**
     * signed post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder postSigned(String url) {
        return this.postSigned(Uri.parse(url));
    }
    /**
     * signed post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder postSigned(Uri url) {
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri url2 = params.appendDefaultParams(url);
        return this.post(url2, this.getDefaultClient());
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(String url) {
        return this.post(url, this.getClient());
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(String url, e.w client) {
        return this.post(Uri.parse(url), client);
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(Uri url, e.w client) {
        // the query is stripped here; its parameters are sent in the body
        String base = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        e.z.b_2 request = new e.z.b_2();
        request.b(base);
        // encapsulate request
        HttpMethod method = HttpMethod.POST;
        return new P4PRequestBuilder(url, method, request, client);
    }

    public e.w getClient(){
        if(this.client != null){
            return client;
        }
        // Unless client has been set, every call builds a new instance from the current timeout
        // fields.
        e.w.b_2 builder = new e.w().o();

        builder.a(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.b(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.c(this.writeTimeout, TimeUnit.MILLISECONDS);
        return builder.a();
    }

    public e.w getAuthClient(String username, String password) {
        // The cache key is username followed by password. A later call with the same pair returns
        // the cached client built on the first call.
        String hash = username + password;
        e.w client2 = clientCache.get(hash);
        if (client2 != null) {
            return client2;
        }
        e.w base = this.getClient();
        c.c.a.a.c_2 bai = new c.c.a.a.c_2(new c.c.a.a.b_2(username, password));
        e.w.b_2 hcb = base.o();

        hcb.a(connectTimeout, TimeUnit.MILLISECONDS);
        hcb.b(readTimeout, TimeUnit.MILLISECONDS);
        hcb.c(writeTimeout, TimeUnit.MILLISECONDS);

        // certificate pins for the API host
        String pinnedHost = AppConstants.instance.pinnedHost;

        e.g.b_2 pinnerBuilder = new e.g.b_2();
        pinnerBuilder.a(pinnedHost, AppConstants.instance.primaryPin);
        pinnerBuilder.a(pinnedHost, AppConstants.instance.backupPin);
        pinnerBuilder.a(pinnedHost, AppConstants.instance.fallbackPin);

        // Each extra source is added under the same host as the three constant pins; a null or
        // empty list adds nothing.
        List<String> sources = AppConfig.getSources();
        if(sources != null && sources.size() > 0){
            for(String source : sources){
                pinnerBuilder.a(pinnedHost, source);
            }
        }

        hcb.a(pinnerBuilder.a());
        hcb.a(bai);

        client2 = hcb.a();
        // Pins, sources and timeouts are read only on this first build for a key; later changes do
        // not reach the cached client.
        clientCache.put(hash, client2);
        return client2;
    }

     public e.w getDefaultClient() {
        AppConfig config = AppConfig.instance;
        // Credentials come from AppConfig keyT and keyV.
        return this.getAuthClient(config.keyT, config.keyV);
    }
}
