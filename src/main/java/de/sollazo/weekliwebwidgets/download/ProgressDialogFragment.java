/*
 * Shows a download dialog with a progress bar, percent text and a cancel label, and forwards
 * cancel clicks and its start and pause lifecycle to one DialogListener. The view references are
 * found in onCreateView; until then setMax, setProgress and updatePercent do nothing, and onStart
 * does not notify. Downloader relies on the onStart notification to begin downloading and on
 * onPause to detect dismissal or backgrounding.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.catalog.core.R;

public class ProgressDialogFragment extends DialogFragment {
    private ProgressBar progressBar;
    private TextView progressText;
    private DialogListener listener;

    public interface DialogListener {
        void onCancel();
        void onStart();
        void onPause();
    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        if (progressBar == null) {
            return;
        }

        progressBar.setMax(max);
    }

    public void setProgress(int progress) {

        if (progressBar == null) {
            return;
        }

        progressBar.setProgress(progress);
    }

    public void updatePercent(int percent) {
        if (progressText != null) {
            progressText.setText(getString(R.string.download_percentage, percent));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_dialog, container, false);

        // The dialog is null when the fragment is not shown as a dialog. The title feature must be
        // requested before the dialog's content is set, which is why it happens during view
        // creation.
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        progressBar = view.findViewById(R.id.pbImgDownload);
        progressText = view.findViewById(R.id.tvDownloadProgress);
        TextView Cancel = view.findViewById(R.id.tvDownloadCancel);

        // The cancel label only notifies the listener. Dismissing the dialog and stopping work are
        // left to the listener.
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Notifies before super, both on dismissal and when the app goes to the background. The
        // listener tells the two apart with its own flag.
        if (listener != null) {
            listener.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a created view there is nothing to style or update, so the listener is not told
        // to start.
        if (progressText == null) {
            return;
        }

        if (listener != null) {
            listener.onStart();
        }
    }

}
