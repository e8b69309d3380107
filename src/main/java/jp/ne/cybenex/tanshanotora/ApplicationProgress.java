package jp.ne.cybenex.tanshanotora;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while the app works on something the user waits for.
 */
public class ApplicationProgress {
    private final ProgressDialog mDialog;

    public ApplicationProgress(Context context) {
        mDialog = new ProgressDialog(context);
        // Not cancelable, so the back key cannot close it; only dismiss() does.
        mDialog.setCancelable(false);
    }

    public void display(String message) {
        mDialog.setMessage(message);
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
