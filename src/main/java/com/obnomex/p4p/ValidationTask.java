/*
 * An AsyncTask that runs a session's validate in the background. It reports the start and the
 * result to an optional listener on the UI thread.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Session;

public class ValidationTask extends BaseAsyncTask<Void, Void, Session.ValidationResult> {

    public interface ValidationListener {
        public void onValidationStart(Session doc);
        public void onValidationDone(Session.ValidationResult result, Session doc);

    }

    private Session document;
    private ValidationListener listener;

    public ValidationTask(Session doc, ValidationListener listener) {
        this.document = doc;
        this.listener=listener;
    }

    @Override
    protected com.obnomex.p4p.model.Session.ValidationResult doInBackground(Void... v) {
       // A null session yields INVALID without any validation call.
       if(document!=null) {
            return document.validate();
       }

        return Session.ValidationResult.INVALID;
    }

    @Override
    protected void onPostExecute(Session.ValidationResult result) {
        // The listener receives the same session that was passed in, including null.
        if(listener!=null)listener.onValidationDone(result, document);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if(listener!=null)listener.onValidationStart(document);
    }
}
