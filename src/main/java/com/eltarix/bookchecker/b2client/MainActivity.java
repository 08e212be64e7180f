/*
 * Connects a Bluetooth barcode scanner to a PC server over a TCP socket, and keeps scanned
 * barcodes on the phone while no PC is matched. Barcodes and link-state changes reach the scan
 * handler from BluetoothSPPService, and server events reach the server handler. A barcode goes
 * straight to the socket once ContextUtil.isPCMatched is set. Otherwise it is appended to the
 * session file and to ContextUtil.mBarcodeData, and SERVER_MATCHED later sends and clears those
 * stored barcodes. All connection state lives in static ContextUtil fields (btService,
 * mSocketService, isPCMatched, mBarcodeData, mBarcodeTotal), which handlers, buttons and lifecycle
 * callbacks all read and change. The session file path is only known after storage permission is
 * granted and TextListTask has run.
 */
package com.eltarix.bookchecker.b2client;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.eltarix.bookchecker.b2client.FileUtil.FileUtil;
import com.eltarix.bookchecker.b2client.FileUtil.StringUtil;
import com.eltarix.bookchecker.b2client.SocketService.BluetoothSPPService;
import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;
import com.eltarix.bookchecker.b2client.SocketService.PreferenceUtil;
import com.eltarix.bookchecker.b2client.SocketService.Protocol;
import com.eltarix.bookchecker.b2client.SocketService.TCPIPSocketService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Gates the debug log of each scanned barcode in the scan handler.
     */
    private static final boolean D = true;

    /**
     * Request codes passed to requestPermission to pick the rationale text and matched again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    public static final int PERMISSION_REQUEST_CODE_BLUETOOTH = 2;
    /**
     * onActivityResult also passes this code when it asks for INTERNET, and
     * onRequestPermissionsResult has no case for it, so that result is only dropped.
     */
    public static final int PERMISSION_REQUEST_CODE_BLUETOOTH_ADMIN = 3;
    public static final int PERMISSION_REQUEST_CODE_ACCESS_LOCATION = 4;

    /**
     * Root folder for session data on external storage; it ends in a slash so file names can be
     * appended directly.
     */
    private final String MainDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BookcheckerData/";
    /**
     * Holds the path of the current session file, so a later launch reopens the same file.
     */
    private final String FileLastinfo = MainDirectory + "lastinfo.txt";
    /**
     * Path of the session file that offline barcodes are appended to; it stays empty until
     * TextListTask.doInBackground sets it.
     */
    private String mFileSavedata = "";

    public static ArrayList<String> mBarcodeArray;
    private ArrayList<ItemBluetoothDevices> mPairedBtDeviceItems;
    /**
     * Assigned in setButton to the PC connect/disconnect text view.
     */
    private TextView btnSocketConnDisConn;
    /**
     * One spinner reused by both server-connect paths; it is shown while connecting and cancelled
     * when SERVER_CONNECTED arrives.
     */
    private ProgressDialog asyncDlg;

    public static byte[] PACK_CONNECTION_REQUEST = {0x10, 0x10, 0x1a};
    public static byte[] PACK_CONNECTION_ACCEPT = {0x10, 0x10, 0x1b};
    public static byte[] PACK_SEND_DATA_REQUEST = {0x20, 0x10, 0x1c};
    public static byte[] PACK_SEND_DATA_ACCEPT = {0x20, 0x10, 0x1d};
    public static byte[] PACK_SEND_TOTAL_REQUEST = {0x40, 0x10, 0x01};
    public static byte[] PACK_SEND_TOTAL_ACCEPT = {0x40, 0x10, 0x02};

    /**
     * ZXing helper bound to this activity; initiateScan starts a QR scan whose result comes back
     * through onActivityResult.
     */
    private IntentIntegrator mScanner;
    /**
     * Reused QR info dialog; its click listener is wired in setQRDlg.
     */
    private QRCodeInfoDlg mQRDlg;

    /**
     * Request code for check(). Its value 1 equals PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
     * so that result lands in the storage case, where grantResults[0] is the storage grant because
     * storage is first in check()'s array.
     */
    private int PERMISSION_ALL = 1;

    /**
     * Static references to the live activity, used by the static permission helpers and by dialog
     * builders inside handlers.
     */
    static Context mContext;
    static AppCompatActivity mActivity;

    private ProgressDialog mProgress;
    private long mRecvDataSize = 0;
    private long mRecvDataCount = 0;

    /**
     * Set when a QR scan is asked for while the server is not connected yet; SERVER_CONNECTED
     * consumes it.
     */
    private boolean isPushQRCodeScanButton = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so rotation does not recreate the activity and rebuild the
        // handlers.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // These globals are set before anything else because requestPermission and the
        // IntentIntegrator below are given ContextUtil.ACTIVITY.
        ContextUtil.CONTEXT = this;
        ContextUtil.ACTIVITY = this;
        mContext = this;
        mActivity = this;
        mRecvDataCount = 0;

        // Lifts StrictMode thread checks, so disk and network work started on the main thread,
        // such as the FileUtil appends in the scan handler, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mPairedBtDeviceItems = new ArrayList<>();

        // Built once here, because the scan handler, the server handler and onQRClick all show or
        // cancel this same spinner.
        asyncDlg = new ProgressDialog(mContext);

        // With storage already granted the session file is prepared now. Otherwise
        // onRequestPermissionsResult starts TextListTask after the user grants it.
        if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext)) {
            requestPermission(ContextUtil.ACTIVITY, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        } else {
            new TextListTask().execute();
        }


        // Stored globally so onActivityResult can turn a picked address into a BluetoothDevice.
        ContextUtil.mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        // Shows the device name kept in preferences; a null or empty name leaves the view as it
        // is.
        updateLastConnectedDeviceName(PreferenceUtil.lastConnectedDeviceName());
        // The scan handler must be set up before setBTConnectionState at the end, because setting
        // it up is what creates ContextUtil.btService on first launch.
        setScanHandler();
        setServerHandler();
        setQRDlg();
        setButton();

        // Created after ContextUtil.ACTIVITY is set, since the integrator launches its scan from
        // that activity.
        mScanner = new IntentIntegrator(ContextUtil.ACTIVITY);
        // Starts the permission chain for Bluetooth and location; it does not search for devices.
        discovery();
        setBTConnectionState();
    }

    /**
     * Returns false as soon as one permission is not granted. A null context, a null array or an
     * empty array all give true, because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On API 23 and above, asks for all five permissions in one request if any of them is missing;
     * below 23 it does nothing.
     */
    public void check() {
        Environment.getExternalStorageState();

        // Runtime permission requests exist only from API 23; earlier versions grant manifest
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.INTERNET,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_NETWORK_STATE,

            };

            if (!hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);
            }
        }
    }

    /**
     * Logs the activity and the permission name, then reports whether the given context holds the
     * permission.
     */
    public static boolean checkPermissions(String permission, Context context) {
        Log.d("ATAT", mContext + "\n" + permission);
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Thin wrapper that hands the request to ActivityCompat; the result comes back in
     * onRequestPermissionsResult.
     */
    public static void startPermissionRequest(Activity activity, String[] permissions, int requestPermissionCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestPermissionCode);
    }

    /**
     * Picks a rationale text by request code. It shows that text in a dialog only when the system
     * says a rationale is due, then requests the permissions from the dialog's button or directly.
     * Both paths end in startPermissionRequest with the same array and code.
     */
    public static void requestPermission(final Activity activity, final String[] permission, final int requestPermissionCode) {
        String rationale = "";

        switch (requestPermissionCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                rationale = "장서데이터 저장을 위하여 권한을 허용해 주세요.";
                break;
            case PERMISSION_REQUEST_CODE_BLUETOOTH:
                rationale = "Bluetooth";
                break;
            case PERMISSION_REQUEST_CODE_BLUETOOTH_ADMIN:
                rationale = "Bluetooth_Admin";
                break;
            case PERMISSION_REQUEST_CODE_ACCESS_LOCATION:
                rationale = "북체커를 찾기위해서 권한을 허용해 주세요.";
                break;
            // An unknown code leaves the rationale empty; the request itself still goes out.
            default:
                break;
        }

        // Only the first permission of the array decides whether the dialog is shown; for the
        // location pair that is ACCESS_FINE_LOCATION.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission[0])) {
            new AlertDialog.Builder(activity)
                    .setTitle("알림")
                    .setMessage(rationale)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPermissionRequest(activity, permission, requestPermissionCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            startPermissionRequest(activity, permission, requestPermissionCode);
        }
    }

    /**
     * A storage grant starts the session file task that onCreate left for it. Location results are
     * only logged. A Bluetooth grant calls discovery() again, which then asks for location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                Log.d(TAG, "------- onRequestPermissionsResult :  PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE --------");
                // A cancelled request delivers an empty grantResults array, so this guard skips it
                // without starting anything.
                if (grantResults.length > 0) {
                    // Only the first result is checked; when the request was the Bluetooth pair,
                    // the BLUETOOTH_ADMIN result is ignored here.
                    int storage = grantResults[0];
                    if (storage == PackageManager.PERMISSION_GRANTED) {
                        new TextListTask().execute();
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_BLUETOOTH:
                Log.d(TAG, "------- onRequestPermissionsResult :  PERMISSION_REQUEST_CODE_BLUETOOTH --------");
                if (grantResults.length > 0) {
                    int bluetooth = grantResults[0];
                    if (bluetooth == PackageManager.PERMISSION_GRANTED) {

                        // Running discovery again moves the chain on to the location check, now
                        // that Bluetooth is granted.
                        discovery();
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_ACCESS_LOCATION:
                Log.d(TAG, "------- onRequestPermissionsResult :  PERMISSION_REQUEST_CODE_ACCESS_LOCATION --------");
                break;
        }
    }


    /**
     * Installs the handler that BluetoothSPPService posts scanner events to, and points the shared
     * service at it. It is called from onCreate and again from each onResume, so the service
     * reports to the current handler.
     */
    private void setScanHandler() {
        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the views can be updated directly in handleMessage.
        ContextUtil.mScanHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Runs before the switch for every message; the request is asynchronous, so the
                // message is still processed while permission is missing.
                if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext))
                    requestPermission(ContextUtil.ACTIVITY, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);

                switch (msg.what) {
                    case ContextUtil.SCAN_MESSAGE_READ: // scanned barcode
                        String toastMessage = msg.getData().getString("toast");
                        if (D) Log.d(TAG, "message : " + toastMessage);
                        // A barcode goes to the PC only when a socket service exists and the PC is
                        // matched; in every other case it is kept on the phone until
                        // SERVER_MATCHED sends it.
                        if(ContextUtil.mSocketService != null && ContextUtil.isPCMatched) {
                            ContextUtil.mSocketService.sendData(Protocol.CHAR_MSG_REQ, toastMessage);
                        }else{
                            // The file copy lets offline barcodes survive a restart, since
                            // TextListTask reloads this file into mBarcodeData on the next launch.
                            FileUtil.fileAppend(mFileSavedata, toastMessage);
                            ContextUtil.mBarcodeData.add(toastMessage);
                            updateWarningData();
                        }
                        // The total counts barcodes on both routes, sent and stored alike.
                        ContextUtil.mBarcodeTotal += 1;
                        updateCount();
                        break;
                    case ContextUtil.SCAN_MESSAGE_TOAST: // Bluetooth connection state changed
                        int state = msg.getData().getInt("state");
                        Log.d(TAG, "" + state);
                        // STATE_CONNECTED means the scanner link is up, and it starts the server
                        // connection. The spinner shown here is closed when the server handler
                        // gets SERVER_CONNECTED.
                        if (state == BluetoothSPPService.STATE_CONNECTED) {
                            setBTConnectionState();
                            Toast.makeText(getApplicationContext(), "북체커와 연결되었습니다", Toast.LENGTH_SHORT).show();
                            // The socket service is created on first need; the PC button and
                            // onQRClick create it the same way.
                            if (ContextUtil.mSocketService == null)
                                ContextUtil.mSocketService = new TCPIPSocketService();
                            // An already connected socket gets no new connect call and no spinner.
                            if (!ContextUtil.mSocketService.isConnected()) {
                                ContextUtil.mSocketService.connect();
                                asyncDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                asyncDlg.setMessage("서버와 연결 중입니다.");
                                asyncDlg.show();
                            }
                        } else if (state == BluetoothSPPService.STATE_DISCONNECTED_DEVICE) {
                            setBTConnectionState();
                            Toast.makeText(getApplicationContext(), "북체커와 연결이 끊어졌습니다", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "북체커 B2 연결 끊김");
                            // Losing the scanner also drops the PC socket, and the on-screen total
                            // goes back to zero.
                            if (ContextUtil.mSocketService != null)
                                ContextUtil.mSocketService.disConnect();
                            ContextUtil.mBarcodeTotal = 0;
                            updateCount();
                        } else if (state == BluetoothSPPService.STATE_NONE_DEVICE) {
                            // A dialog needs a live activity; while finishing, only the scanner
                            // icon is switched to offline.
                            if (!ContextUtil.ACTIVITY.isFinishing()) {
                                android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(ContextUtil.ACTIVITY);
                                dlg.setTitle("블루투스 연결 실패");
                                dlg.setCancelable(false);
                                dlg.setMessage("북체커를 찾지 못했습니다.");
                                dlg.setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                ((ImageView) findViewById(R.id.connect_scanner)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_b2_offline));
                                            }
                                        });
                                dlg.show();
                            } else {
                                ((ImageView) findViewById(R.id.connect_scanner)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_b2_offline));
                            }
                        }
                        break;
                    // Compares the device that reported the count with the last one stored in
                    // preferences. If none is stored, the current one is saved and its count is
                    // not adopted. A different device needs the user to confirm through a dialog.
                    // The same device has its count taken as the total.
                    case ContextUtil.SCAN_RECEIVE_TOTAL_NUM: // connected device reported its stored barcode count
                        int totalCount = msg.getData().getInt("size");
                        final String lastBookChecker = PreferenceUtil.lastConnectedDeviceName();
                        // getBTName is read from the connected service; the handlers below compare
                        // and store it as the device identity.
                        final String currentBookChecker = ContextUtil.btService.getBTName();
                        if (lastBookChecker == null || lastBookChecker.isEmpty()) {
                            PreferenceUtil.putLastConnectedDeviceName(currentBookChecker);
                            updateLastConnectedDeviceName(currentBookChecker);

                        } else {
                            if (!lastBookChecker.equals(currentBookChecker)) {
                                // A count above zero means the new device still holds data, so the
                                // stronger warning is shown. Cancel in either dialog stops the
                                // Bluetooth link.
                                if (totalCount > 0) {
                                    AlertDialog.Builder warningDataBuilder = new AlertDialog.Builder(mContext);
                                    warningDataBuilder.setTitle("경고");
                                    warningDataBuilder.setMessage("새로운 장비에 데이터가 남아있습니다. 처음 장서점검을 시작하는경우 북체커의 데이터를 삭제 후 장서점을 진행하세요. 그렇지 않으면 장서점검 데이터가 부정확해질 수 있습니다. 계속 진행하시겠습니까?");

                                    warningDataBuilder.setNegativeButton("취소",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ContextUtil.btService.Stop(); //연결종료
                                                }
                                            });

                                    warningDataBuilder.setPositiveButton("계속 진행",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreferenceUtil.putLastConnectedDeviceName(currentBookChecker);
                                                    updateLastConnectedDeviceName(currentBookChecker);
                                                    // The reported count becomes the total only after
                                                    // the user confirms; cancelling leaves the old total
                                                    // on screen.
                                                    ContextUtil.mBarcodeTotal = totalCount;
                                                    updateCount();
                                                }
                                            });
                                    warningDataBuilder.show();
                                } else {
                                    AlertDialog.Builder warningDataBuilder = new AlertDialog.Builder(mContext);
                                    warningDataBuilder.setTitle("경고");
                                    warningDataBuilder.setMessage("새로운 북체커로 장서점검을 진행하시겠습니까?");

                                    warningDataBuilder.setNegativeButton("취소",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ContextUtil.btService.Stop(); //연결종료
                                                }
                                            });

                                    warningDataBuilder.setPositiveButton("계속 진행",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreferenceUtil.putLastConnectedDeviceName(currentBookChecker);
                                                    updateLastConnectedDeviceName(currentBookChecker);
                                                    ContextUtil.mBarcodeTotal = totalCount;
                                                    updateCount();
                                                }
                                            });
                                    warningDataBuilder.show();

                                }
                                // This check runs after either dialog above is shown, so with
                                // unsent offline barcodes a second dialog opens on top of the
                                // first. Confirming it empties the session file and the list.
                                if (ContextUtil.mBarcodeData.size() > 0) {
                                    AlertDialog.Builder warningDataBuilder = new AlertDialog.Builder(mContext);
                                    warningDataBuilder.setTitle("경고");
                                    warningDataBuilder.setMessage("서버로 전송되지 못한 데이터가 남아 있습니다. 다른 장비로 계속 진행하려면 데이터 초기화가 필요합니다. 데이터 초기화를 하시겠습니까??");

                                    warningDataBuilder.setNegativeButton("취소",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ContextUtil.btService.Stop(); //연결종료
                                                }
                                            });

                                    warningDataBuilder.setPositiveButton("초기화",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FileUtil.clearFile(mFileSavedata);
                                                    ContextUtil.mBarcodeData.clear();
                                                    updateWarningData();
                                                }
                                            });
                                    warningDataBuilder.show();
                                }
                            } else {
                                // Same device as last time: its count becomes the total. For
                                // example, a report of 120 shows as the new figure with the " 건"
                                // unit.
                                ContextUtil.mBarcodeTotal = totalCount;
                                updateCount();
                            }
                        }
                        Log.d(TAG, "Barcode Total Count => " + ContextUtil.mBarcodeTotal);
                        break;
                }

            }
        };
        // The service is built only once and kept in ContextUtil; later calls only swap in the new
        // handler.
        if (ContextUtil.btService == null)
            ContextUtil.btService = new BluetoothSPPService(mContext, ContextUtil.mScanHandler);
        else
            ContextUtil.btService.setHandler(ContextUtil.mScanHandler);
    }

    /**
     * Installs the handler for socket-service events. It keeps isPCMatched up to date, sends any
     * stored barcodes once matching succeeds, and starts a QR scan that was waiting for the
     * connection.
     */
    private void setServerHandler() {
        ContextUtil.mServerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Clears the match flag without a toast, so later scans go to the offline
                    // file.
                    case ContextUtil.SERVER_LOST:
                        Log.d(TAG, "SERVER_LOST - PC 연결 종료");
                        ContextUtil.isPCMatched = false;
                        break;
                    // Only informs the user; the match flag is left unchanged.
                    case ContextUtil.SERVER_MATCHED_FAIL:
                        Toast.makeText(mContext, "PC와의 연결이 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        break;
                    case ContextUtil.SERVER_LOST_MATCH:
                        Log.d(TAG, "SERVER_LOST_MATCH - PC 연결 종료");
                        Toast.makeText(mContext, "PC와 연결이 끊겼습니다.", Toast.LENGTH_SHORT).show();
                        ContextUtil.isPCMatched = false;
                        break;
                    case ContextUtil.SERVER_MATCHED: // matched with the PC: flush barcodes kept while offline
                        // The device is registered again under its Bluetooth name, then the flag
                        // is set so new scans bypass the file.
                        ContextUtil.mSocketService.sendData(Protocol.B2_REGIST_REQ, ContextUtil.btService.getBTName());
                        ContextUtil.isPCMatched = true;
                        if (ContextUtil.mBarcodeData.size() > 0) {
                            // Stored barcodes go out one per CHAR_MSG_REQ in the list's order, and
                            // only then are the file and the list cleared.
                            for (String data : ContextUtil.mBarcodeData) {
                                ContextUtil.mSocketService.sendData(Protocol.CHAR_MSG_REQ, data);
                            }
                            FileUtil.clearFile(mFileSavedata);
                            ContextUtil.mBarcodeData.clear();
                            updateWarningData();
                        }
                        break;
                    case ContextUtil.SERVER_CONNECTED: // connected to the server
                        // Cancelling the spinner here covers both connect paths, from the scan
                        // handler and from onQRClick.
                        asyncDlg.cancel();
                        // An unmatched connection first starts a pending QR scan, clearing its
                        // flag so it runs once, and then registers the device name. An already
                        // matched one does neither.
                        if (!ContextUtil.isPCMatched) {
                            if(isPushQRCodeScanButton){
                                mScanner.setPrompt("QR코드를 스캔하세요.");
                                mScanner.initiateScan();
                                isPushQRCodeScanButton = false ;
                            }
                            ContextUtil.mSocketService.sendData(Protocol.B2_REGIST_REQ, ContextUtil.btService.getBTName());
                        }
                        break;
                }
                // Every server message also updates the PC status views. Only SERVER_MATCHED,
                // SERVER_LOST and SERVER_LOST_MATCH change them; the others leave them as they were.
                setSocketConnectionState(msg.what);
            }
        };
    }

    /**
     * An empty list hides the warning and redraws the PC status from isPCMatched. A non-empty list
     * shows the warning and leaves the PC views unchanged.
     */
    private void updateWarningData() {
        TextView tvWarningData = findViewById(R.id.tv_warning_data);
        if (ContextUtil.mBarcodeData.size() <= 0) {
            tvWarningData.setVisibility(View.INVISIBLE);
            if(ContextUtil.isPCMatched) {
                setSocketConnectionState(ContextUtil.SERVER_MATCHED);
            }else{
                setSocketConnectionState(ContextUtil.SERVER_LOST);
            }
        } else {
            tvWarningData.setVisibility(View.VISIBLE);
        }
    }

    private void updateLastConnectedDeviceName(final String deviceName) {

        // A null or empty name keeps whatever the view already shows.
        if (deviceName != null && !deviceName.isEmpty()) {
            TextView tvLastBookChecker = findViewById(R.id.tvLastBookChecker);
            tvLastBookChecker.setText(deviceName);
        }
    }

    private void updateCount() {

        TextView tvTotalBarcode = findViewById(R.id.tv_total_barcode);
        // The total is turned into a decimal string, run through StringUtil.makeComma, and shown
        // with the " 건" unit.
        String strTotalBarcode = "" + ContextUtil.mBarcodeTotal;
        strTotalBarcode = StringUtil.makeComma(strTotalBarcode);
        tvTotalBarcode.setText(strTotalBarcode + " 건");
    }


    private void setQRDlg() {
        // Created once and reused each time the PC button opens it while no PC is matched.
        mQRDlg = new QRCodeInfoDlg();
        mQRDlg.setOnQRClickListener(new QRCodeInfoDlg.QRClickListener() {

            // Without a server link, this connects, shows the spinner and sets the flag so the
            // scan starts on SERVER_CONNECTED. With a link, it scans right away.
            public void onQRClick() {
                if (ContextUtil.mSocketService == null)
                    ContextUtil.mSocketService = new TCPIPSocketService();
                if (!ContextUtil.mSocketService.isConnected()) {
                    ContextUtil.mSocketService.connect();
                    asyncDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    asyncDlg.setMessage("서버와 연결 중입니다.");
                    asyncDlg.show();
                    isPushQRCodeScanButton = true ;
                }else{
                    asyncDlg.cancel();
                    mScanner.setPrompt("QR코드를 스캔하세요.");
                    mScanner.initiateScan();
                }
            }
        });
    }

    private void setButton() {

        // The scanner icon only re-runs the permission chain; connecting goes through the B2
        // button below.
        ImageView connectB2 = findViewById(R.id.connect_scanner);
        connectB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discovery();

            }
        });

        btnSocketConnDisConn = findViewById(R.id.on_OffPC);
        btnSocketConnDisConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The socket service is created on demand before its state is read.
                if (ContextUtil.mSocketService == null)
                    ContextUtil.mSocketService = new TCPIPSocketService();

                // A connected and matched socket offers to disconnect. A connected but unmatched
                // socket opens the QR dialog when the scanner is linked, and does nothing when it
                // is not.
                if (ContextUtil.mSocketService.isConnected()) {
                    if (ContextUtil.isPCMatched) {

                        AlertDialog.Builder disconnectBuilder = new AlertDialog.Builder(mContext);
                        disconnectBuilder.setTitle("확인");
                        disconnectBuilder.setMessage("PC와 연결을 끊으시겠습니까?");

                        disconnectBuilder.setPositiveButton("연결끊기",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag and icon change before the device name is sent
                                        // with B2_DISCONNECT_REQ, so scans from now on go to the offline
                                        // file.
                                        ContextUtil.isPCMatched = false;
                                        setSocketConnectionState(ContextUtil.SERVER_LOST_MATCH);
                                        ContextUtil.mSocketService.sendData(Protocol.B2_DISCONNECT_REQ, ContextUtil.btService.getBTName());

                                    }
                                });
                        disconnectBuilder.setNegativeButton("취소",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        disconnectBuilder.show();
                    } else if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {
                        // The dialog's QR button calls onQRClick, which finds the socket connected
                        // and scans right away.
                        mQRDlg.show(mActivity.getSupportFragmentManager(), null);
                    }
                } else {
                    // Without a server link, connecting starts and the QR dialog opens at once,
                    // without waiting for SERVER_CONNECTED. Without a scanner link, only a notice is
                    // shown.
                    if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {
                        ContextUtil.mSocketService.connect();
                        mQRDlg.show(mActivity.getSupportFragmentManager(), null);
                    } else {
                        android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(mContext);
                        dlg.setTitle("B2Client");
                        dlg.setCancelable(false);
                        dlg.setMessage("B2를 먼저 연결해 주세요.");
                        dlg.setNegativeButton("예",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dlg.show();
                    }
                }
            }
        });


        // While the scanner is linked this button offers to stop the link. Otherwise it opens the
        // device picker, whose result arrives in onActivityResult under
        // SCAN_REQUEST_CONNECT_DEVICE_INSECURE.
        TextView connectB2Btn = findViewById(R.id.on_OffB2);
        connectB2Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {

                    AlertDialog.Builder disconnectBuilder = new AlertDialog.Builder(mContext);
                    disconnectBuilder.setTitle("확인");
                    disconnectBuilder.setMessage("B2 연결을 끊으면 PC도 연결이 끊어집니다. 연결을 끊으시겠습니까?");

                    disconnectBuilder.setPositiveButton("연결끊기",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ContextUtil.btService.Stop();
                                }
                            });
                    disconnectBuilder.setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    disconnectBuilder.show();

                } else {
                    Intent serverIntent = new Intent(getApplicationContext(), BluetoothDevices.class);
                    startActivityForResult(serverIntent, ContextUtil.SCAN_REQUEST_CONNECT_DEVICE_INSECURE);
                }
            }
        });

    }

    /**
     * Redraws the scanner name, button label and icon from btService.isConnected(). The text
     * colour is set to white only in the offline branch; the online branch leaves it as it was.
     */
    private void setBTConnectionState() {
        TextView tvCurrentBookChecker = findViewById(R.id.tvCurrentBookChecker);
        TextView connectB2Btn = findViewById(R.id.on_OffB2);
        ImageView connectB2 = findViewById(R.id.connect_scanner);
        Log.d(TAG, "setBTConnectionState() - btService.isConnected() : " + ContextUtil.btService.isConnected());

        if (ContextUtil.btService == null || !ContextUtil.btService.isConnected()) {
            tvCurrentBookChecker.setText("연결안됨");
            tvCurrentBookChecker.setTextColor(Color.WHITE);
            connectB2Btn.setText("연결하기");
            connectB2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_b2_offline));
        } else {
            if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {
                tvCurrentBookChecker.setText(ContextUtil.btService.getBTName());
                connectB2Btn.setText("연결끊기");
                connectB2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_b2_online));
            } else if (ContextUtil.btService == null || !ContextUtil.btService.isConnected()) {
                connectB2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_b2_offline));
                tvCurrentBookChecker.setText("연결안됨");
                tvCurrentBookChecker.setTextColor(Color.WHITE);
                connectB2Btn.setText("연결하기");
            }
        }

    }

    /**
     * SERVER_MATCHED shows the PC as online, while SERVER_LOST and SERVER_LOST_MATCH both show it
     * offline. Any other value changes nothing.
     */
    private void setSocketConnectionState(int value) {
        ImageView connectPC = findViewById(R.id.btn_connect_pc);
        TextView connectPCBtn = findViewById(R.id.on_OffPC);

        if (value == ContextUtil.SERVER_MATCHED) {
            connectPC.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_pc_online));
            connectPCBtn.setText("연결끊기");
        } else if (value == ContextUtil.SERVER_LOST) {
            connectPC.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_pc_offline));
            connectPCBtn.setText("연결하기");
        } else if (value == ContextUtil.SERVER_LOST_MATCH) {
            connectPC.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_pc_offline));
            connectPCBtn.setText("연결하기");
        }
    }


    /**
     * Finds every app that handles a mailto SENDTO intent and makes a copy of source aimed at each
     * one. The first copy becomes the chooser's main target and the rest go in
     * EXTRA_INITIAL_INTENTS. If no app is found, it falls back to a plain chooser over source.
     */
    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
        Log.d(TAG, "createEmailOnlyChooserIntent");
        // Stack is a Vector, so remove(0) below takes the first intent added rather than the top
        // of the stack.
        Stack<Intent> intents = new Stack<>();
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "contact@company.example", null));
        List<ResolveInfo> activities = getPackageManager()
                .queryIntentActivities(i, 0);

        for (ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        if (!intents.isEmpty()) {
            Intent chooserIntent = Intent.createChooser(
                    intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));

            return chooserIntent;
        } else {
            return Intent.createChooser(source, chooserTitle);
        }
    }

    private void setList() {
        new ArrayAdapter<>(ContextUtil.CONTEXT, android.R.layout.simple_list_item_1, ContextUtil.mBarcodeData);
    }

    /**
     * Picks the session file off the main thread, then refreshes the count and the warning view on
     * the main thread. The returned list is always null, so onPostExecute does not use its
     * argument.
     */
    class TextListTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // The folder has to exist before lastinfo is checked or a new session file is created
            // inside it.
            FileUtil.createFolder(MainDirectory);
            File fileLastInfo = new File(FileLastinfo);
            // A missing lastinfo file starts a new session; otherwise the value
            // FileUtil.getLastinfo returns decides which branch runs.
            String lastSavedata = fileLastInfo.exists() ? FileUtil.getLastinfo(FileLastinfo) : null;
            // With lastinfo naming a file, the barcode list comes from the stored path, so offline
            // scans carry over between launches.
            if (lastSavedata != null) {
                mFileSavedata = lastSavedata;
                Log.d(TAG, "mFileSavedata : " + mFileSavedata);
                // Replaces the shared list with the stored barcodes, so offline scans from an
                // earlier run are sent on the next SERVER_MATCHED.
                ContextUtil.mBarcodeData = FileUtil.fileRead(mFileSavedata);
            } else {
                Log.d(TAG, "마지막 저장 파일 정보가 없다");
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                // "hh" is the 12-hour clock field, so 14:05:09 and 02:05:09 both give the time
                // part 020509.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddhhmmss");
                String strDate = simpleDate.format(date);
                // Gives a name such as b2data plus the 14-digit stamp plus .txt, in MainDirectory.
                mFileSavedata = MainDirectory + "b2data" + strDate + ".txt";
                File file = new File(mFileSavedata);
                try {
                    file.createNewFile();
                    // The new path is appended to lastinfo so that the next launch reopens this
                    // file instead of making a new one.
                    FileUtil.fileAppend(FileLastinfo, mFileSavedata);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> resultArray) {
            super.onPostExecute(resultArray);
            // Runs after mBarcodeData may have been replaced, so the warning view reflects the
            // reloaded list.
            updateCount();
            updateWarningData();
        }
    }

    /**
     * Performs no device search; it only checks permissions. Missing Bluetooth permissions are
     * requested with code 2, and a grant calls this method again. With Bluetooth granted, a
     * missing fine or coarse location permission is requested with code 4.
     */
    public void discovery() {
        if (checkPermissions(Manifest.permission.BLUETOOTH, mContext) && checkPermissions(Manifest.permission.BLUETOOTH_ADMIN, mContext)) {
            if (!checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, mContext) || !checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, mContext)) {
                requestPermission(ContextUtil.ACTIVITY, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE_ACCESS_LOCATION);
            }
        } else {
            requestPermission(ContextUtil.ACTIVITY, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_REQUEST_CODE_BLUETOOTH);
        }
    }

    /**
     * Passes on the shared Bluetooth service's state value unchanged.
     */
    public int getConnectionState() {
        return ContextUtil.btService.getState();
    }


    /**
     * The scan handler is rebuilt on each resume so the Bluetooth service reports to this
     * instance. The PC icon follows the matched flag, and SERVER_LOST_MATCH shows it
     * offline.
     */
    protected void onResume() {
        Log.d(TAG, "onResume()");
        Log.d(TAG, "mBarcode : " + ContextUtil.mBarcodeData.size());

        // Both the count and the PC icon are redrawn on each resume, so changes made while another
        // activity was in front show up here.
        updateCount();
        setScanHandler();
        if(ContextUtil.mSocketService != null && ContextUtil.isPCMatched){
            setSocketConnectionState(ContextUtil.SERVER_MATCHED);
        }else{
            setSocketConnectionState(ContextUtil.SERVER_LOST_MATCH);
        }
        Log.d(TAG, "ContextUtil.isPCMatched : " + ContextUtil.isPCMatched);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {
            android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(this);
            dlg.setTitle("경고");
            dlg.setCancelable(false);
            dlg.setMessage("이전 페이지로 나가면 연결이 끊어집니다. 이전 페이지로 이동하시겠습니까?");
            dlg.setPositiveButton("아니오",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dlg.setNegativeButton("예",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ContextUtil.btService.Stop();
                            finish();
                        }
                    });
            dlg.show();
            return;
        } else {
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ZXing returns null for request codes it did not start, so the device picker's result
        // skips the QR branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The scan handler is re-registered on btService for every result, before either branch
        // runs.
        ContextUtil.btService.setHandler(ContextUtil.mScanHandler);

        if (result != null) {
            // Contents are null when the QR scan was cancelled, and then nothing is sent.
            if (result.getContents() != null) {
                // Without INTERNET the scanned key is not kept; the user has to scan again after
                // granting.
                if (!checkPermissions(Manifest.permission.INTERNET, mContext)) {
                    requestPermission(ContextUtil.ACTIVITY, new String[]{Manifest.permission.INTERNET}, PERMISSION_REQUEST_CODE_BLUETOOTH_ADMIN);
                } else {
                    String keyValue = result.getContents();
                    // The scanned QR text goes to the server as the matching key; the handler
                    // learns the outcome from later server messages.
                    ContextUtil.mSocketService.sendData(Protocol.USER_MATCHING_REQ, keyValue);
                    Log.d(TAG, "Protocol.USER_MATCHING_REQ : " + keyValue);
                }
            }
        }

        Log.i(TAG, "requestCode => " + requestCode);
        Log.i(TAG, "resultCode => " + resultCode);
        Log.i(TAG, "data => " + data);
        // The QR branch above has already run by this point; this check only guards the Bluetooth
        // request codes below.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {

            case ContextUtil.SCAN_REQUEST_ENABLE_BT:
                // After Bluetooth is switched on, the permission chain is run again.
                discovery();
                break;

            // This request code matches the startActivityForResult call on the B2 button. A missing
            // or empty address leaves the link untouched.
            case ContextUtil.SCAN_REQUEST_CONNECT_DEVICE_INSECURE: // device picked in BluetoothDevices
                String address = data.getExtras().getString(BluetoothDevices.SCAN_EXTRA_DEVICE_ADDRESS);
                Log.d(TAG, "SCAN_REQUEST_CONNECT_DEVICE_INSECURE : " + address);
                // A picker result without an address ends here, without connecting and without
                // calling super.
                if (address == null || address.isEmpty()) {
                    return;
                }
                // The picked address is turned into a device and connected, and the scan handler
                // is attached again so link events reach this activity.
                BluetoothDevice device = ContextUtil.mBTAdapter.getRemoteDevice(address);
                ContextUtil.btService.Connect(device);
                ContextUtil.btService.setHandler(ContextUtil.mScanHandler);
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


}
