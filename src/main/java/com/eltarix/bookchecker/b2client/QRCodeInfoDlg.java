/*
 * Shows a non-cancelable dialog holding a scan button; pressing it calls the registered
 * QRClickListener and then closes the dialog. The listener must be set before the button is
 * pressed.
 */
package com.eltarix.bookchecker.b2client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

public class QRCodeInfoDlg extends AppCompatDialogFragment {
    private QRClickListener mQRClickListener;

    public void setOnQRClickListener(QRClickListener mQRClickListener) {
        this.mQRClickListener = mQRClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes its context from the static MainActivity.mContext, not from the
        // fragment's activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mContext);
        builder.setCancelable(false);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qrcode_info, null);
        Button btn = view.findViewById(R.id.btn_dqi_scan);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQRClickListener.onQRClick();
                dismiss();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    public interface QRClickListener {
        void onQRClick();
    }
}
