/*
 * Shows a dialog that asks for a file name and writes the barcode list given to its constructor to
 * a .txt file in a Bookchecker folder on external storage, one barcode per line. Save rejects a
 * blank name and refuses to overwrite an existing file, and the dialog stays open on any rejection
 * or write failure. After a successful write it passes the folder to
 * Main_getdata1339.rescanFolder, then clears that class's static barcode array and sets it to
 * null. Cancel clears the held list. On dismissal the event is forwarded to the hosting activity
 * if it implements OnDismissListener.
 */
package com.eltarix.bookchecker.b2client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveFileDialog extends DialogFragment{
    private static final String TAG = "SaveFileDialog";
    /**
     * Switches the debug logging in saveBarcodeData.
     */
    private static final boolean D = true;

    /**
     * Used when the framework recreates the fragment; in that case mArrayBarcode stays null.
     */
    public SaveFileDialog() {
    }

    public SaveFileDialog(ArrayList<String> _d){

        this.mArrayBarcode = _d;
    }

    private EditText mEditFileName;
    private Button mBtnCancel, mBtnSave;
    private ArrayList<String> mArrayBarcode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);

        // A null root is passed because the AlertDialog supplies the parent once setView attaches
        // the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_file, null);

        builder.setView(view);

        mEditFileName = view.findViewById(R.id.etDlgSaveFileName);
        mBtnCancel = view.findViewById(R.id.btnDlgSaveFileCancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The list is the caller's own object, so clear() empties it for the caller as
                // well, not just here.
                mArrayBarcode.clear();
                mArrayBarcode = null;

                SaveFileDialog.this.getDialog().cancel();
            }
        });

        mBtnSave = view.findViewById(R.id.btnDlgSaveFileOk);
        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The name is trimmed, so a blank or all-space entry is rejected, and the same
                // trimmed text becomes the file name.
                if(mEditFileName.getText().toString().trim().length() <= 0){
                    Toast.makeText(getActivity().getApplicationContext(), "파일명을 입력하세요!", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // A false result means a file with that name already exists, and nothing was
                    // written.
                    if(saveBarcodeData() == false){
                        Toast.makeText(getActivity().getApplicationContext(), "같은 이름의 파일이 존재합니다!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, including the rethrown FileNotFoundException, ends up here
                    // and leaves the dialog open.
                    Toast.makeText(getActivity().getApplicationContext(), "파일 저장에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(getActivity().getApplicationContext(), "파일 저장이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                SaveFileDialog.this.getDialog().cancel();
            }
        });

        return builder.create();
    }

    /**
     * Returns false without writing when the target file already exists, and true after writing
     * every barcode; write errors propagate as IOException. For example, the name " list1 " with
     * barcodes ["A","B"] creates Bookchecker/list1.txt containing "A\r\nB\r\n".
     */
    boolean saveBarcodeData() throws IOException {

        File dirSDcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bookchecker/");

        if(dirSDcard.exists() == false){
            if(D)Log.d(TAG, dirSDcard.toString() + " not exists!");
            dirSDcard.mkdirs();
        }else{
            if(D)Log.d(TAG, dirSDcard.toString() + " exists!");
        }

        // The trimmed user text gets ".txt" appended; the existence check below is what prevents
        // overwriting.
        File file = new File(dirSDcard, mEditFileName.getText().toString().trim() + ".txt");

        ArrayList<String> tmp = mArrayBarcode;
        if(file.exists() == false) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                int size = tmp.size();
                for (int i = 0; i < size; i++) {
                    String data = tmp.get(i) + "\r\n";
                    // Lines end with CRLF, and getBytes() encodes with the platform default
                    // charset.
                    fos.write(data.getBytes());
                }
                fos.flush();
                fos.close();

                // Called only after the stream has been flushed and closed, so the file is
                // complete by then.
                Main_getdata1339.rescanFolder(getActivity(), dirSDcard.getAbsolutePath());

                // Main_getdata1339.mBarcodeArray is static, so every reader of it sees null from
                // here on.
                Main_getdata1339.mBarcodeArray.clear();
                Main_getdata1339.mBarcodeArray = null;
            }catch (FileNotFoundException e){
                e.printStackTrace();
                // Rethrown so that onClick's IOException handler, a superclass of this exception,
                // shows the failure message.
                throw e;
            }
        }else
            return false;

        return true;
    }

    /**
     * Forwarding lets a host activity react when the dialog closes by either button.
     */
    public void onDismiss( DialogInterface dialog ) {
        super.onDismiss( dialog );

        final Activity activity = getActivity();

        if ( activity instanceof DialogInterface.OnDismissListener ) {
            ( (DialogInterface.OnDismissListener) activity).onDismiss( dialog );
        }
    }
}
