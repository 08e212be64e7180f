/*
 * Runs a screen that receives barcode records over a Bluetooth serial link, saves them through a
 * save dialog, and manages the files in the Bookchecker folder on external storage. The connect
 * button opens the BluetoothDevices picker. onActivityResult then connects the shared
 * ContextUtil.btService and points it at ContextUtil.mScanHandler. The handler tracks link state,
 * takes a record total, and collects each record into the static mBarcodeArray until the count
 * reaches that total. Then it hands the list to SaveFileDialog. The file list, mDir and
 * mBarcodeArray are shared by the handler, the delete, merge and mail buttons, and onDismiss,
 * which rebuilds the list and drops the link.
 */
package com.eltarix.bookchecker.b2client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.eltarix.bookchecker.b2client.SocketService.BluetoothSPPService;
import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;
import com.eltarix.bookchecker.b2client.SocketService.PreferenceUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class Main_getdata1339 extends AppCompatActivity implements DialogInterface.OnDismissListener{
    private Context context;

	public static String TAG = "1399Main";
	/**
	 * Set in onCreate and read by every list, delete, merge and mail action; being static, it is
	 * visible outside this activity too.
	 */
	public static File mDir;
	public static String mSaveFilename;

	private BluetoothAdapter mBTAdapter;

	private FileListAdapter mAdapter;
	private ArrayList<FileListItem> mArray;
	private ListView mFileView;

	private Button mBtnConnect;
	private Button mBtnDelete;
	private Button mBtnMerge;
	private Button mBtnSendMail;

	private SaveFileDialog mDlgSaveFile;

	private ProgressDialog	mProgress;
	/**
	 * A size of 0 means no transfer is in progress, and records arriving then are ignored; a
	 * transfer ends when the count equals the size.
	 */
	private long			mRecvDataSize = 0;
	private long			mRecvDataCount = 0;
	private static final int SCAN_REQUEST_ENABLE_BT = 100;
	private static final int SCAN_REQUEST_CONNECT_DEVICE_INSECURE = 200;
	private ProgressDialog mProgDlg;
    private ImageView iconBt;
	/**
	 * Filled either by the scan handler or by mergeFiles, then passed whole to SaveFileDialog.
	 */
	public static ArrayList<String> mBarcodeArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main_getdata1339);

        ContextUtil.ACTIVITY = this;
        context = this;
        mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bookchecker/");
        mSaveFilename = "";
        mBarcodeArray = new ArrayList<>();
        // setScanHandler must run before setScanner, because setScanner builds the service with
        // whatever ContextUtil.mScanHandler holds at that moment.
        setListView();
        setScanHandler();
        setScanner();
        setButton();
        // Unregistered in onDestroy, so it is live for the activity's whole lifetime.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);
    }
	/**
	 * Builds the receive dialog without showing it; the caller shows it. The long total is cast to
	 * int for setMax.
	 */
	private void setProg(final long progSize) {
		Log.d("--- Main ---", "mRecvDataSize => " + progSize);
		mProgress = new ProgressDialog(context);
		mProgress.setTitle("데이터 수신");
		mProgress.setMessage("장서점검기에서 데이터를 수신 합니다");
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setMax((int) progSize);
		mProgress.setCancelable(false);

		mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "취소",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContextUtil.btService.Stop();
						mRecvDataCount = 0;
						mRecvDataSize = 0;
						mBarcodeArray.clear();
						// Left null after a cancel; the next SCAN_MESSAGE_RECV_START or merge
						// creates a fresh list before it is used.
						mBarcodeArray = null;
						mProgress.dismiss();
					}
				});
	}

	private void setScanHandler() {
		// A transfer arrives as one SCAN_MESSAGE_RECV_START with the total, then one
		// SCAN_MESSAGE_READ per record. Records that arrive before the total are dropped because
		// mRecvDataSize is still 0.
		ContextUtil.mScanHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ContextUtil.SCAN_MESSAGE_TOAST: { // connection state change
					// Looked up on every state message rather than cached at creation.
					iconBt = findViewById(R.id.action_bt);
					// Any state other than STATE_CONNECTED greys the icon and closes the receive
					// dialog. Only STATE_DISCONNECTED_DEVICE also shows a toast and closes the
					// waiting dialog.
					if (msg.getData().getInt("state") == BluetoothSPPService.STATE_CONNECTED) {
						Toast.makeText(context, "블루투스가 연결되었습니다.", Toast.LENGTH_SHORT).show();
                        iconBt.setImageResource(R.drawable.bt50);
						// This waiting dialog stays open until the first non-empty record,
						// STATE_DISCONNECTED_DEVICE, or Cancel.
						mProgDlg = new ProgressDialog(context);
						mProgDlg.setCanceledOnTouchOutside(false);
						mProgDlg.setMessage("북체커와 연결중입니다.");
						mProgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (ContextUtil.btService != null && ContextUtil.btService.isConnected()) {
									ContextUtil.btService.Stop();
								}
								mProgDlg.dismiss();
							}
						});
						mProgDlg.show();
					} else {
						if (msg.getData().getInt("state") == BluetoothSPPService.STATE_DISCONNECTED_DEVICE) {
							Toast.makeText(context, "블루투스 연결이 끊겼습니다.", Toast.LENGTH_SHORT).show();
							if (mProgDlg != null) {
								mProgDlg.dismiss();
								mProgDlg = null;
								Log.d("SCAN_MESSAGE_TOAST :", "Dismiss");
							}
						}
						iconBt.setImageResource(R.drawable.bt_grey50);
						// A transfer cut short is dropped, so the next one counts from 0.
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.dismiss();
							mRecvDataCount = 0;
							mRecvDataSize = 0;
							mBarcodeArray.clear();
						}
					}
				}

					break;
				case ContextUtil.SCAN_MESSAGE_RECV_START: // total number of records to receive
					// Needed because the receive dialog's Cancel button sets the list to null.
					if (mBarcodeArray == null) {
						mBarcodeArray = new ArrayList<String>();
					}

					// Replaces any earlier total. mRecvDataCount is not reset here, only on
					// completion, cancel or a lost link.
					mRecvDataSize = msg.getData().getInt("size");
					Log.d(TAG, "mRecvDataSize => " + mRecvDataSize);

					setProg(mRecvDataSize);
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setCancelable(false);

					mProgress.show();
					break;
				case ContextUtil.SCAN_MESSAGE_READ: // one received record
					// Drops records when no total has been announced or the dialog was never
					// built.
					if (mProgress == null || mRecvDataSize <= 0) {
						return;
					}

					String dataString = msg.getData().getString("toast");
					// An empty record is neither counted nor stored, so it cannot complete a
					// transfer.
					if (dataString.length() == 0) {
						return;
					}
					if (mProgDlg != null) {
						mProgDlg.dismiss();
						mProgDlg = null;
						Log.d("SCAN_MESSAGE_READ :", "Dismiss");
					}
					// Example: with a total of 3, the third non-empty record makes the count 3,
					// which equals the size, so the save dialog opens.
					mRecvDataCount++;
					mProgress.setProgress((int) mRecvDataCount);

					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setCancelable(false);
					mBarcodeArray.add(dataString);
					Log.d(TAG, "Mess" + mBarcodeArray.size());

					if (mRecvDataSize == mRecvDataCount) {
						mProgress.dismiss();
						mDlgSaveFile = new SaveFileDialog(mBarcodeArray);
						mDlgSaveFile.show(getFragmentManager(), null);
						mDlgSaveFile.setCancelable(false);

						Log.d(TAG, "mRecvDataSize => " + mRecvDataSize);
						Log.d(TAG, "mBarcodeArray.size() => " + mBarcodeArray.size());
						// Only the counters are reset here; the collected records stay in
						// mBarcodeArray for the save dialog.
						mRecvDataCount = 0;
						mRecvDataSize = 0;
					}
				}
			}
		};
	}

	/**
	 * Reads the first four bytes as a big-endian int; for example, bytes 0,0,1,2 give 258.
	 */
	private  int byte2Int(byte[] b) {
		return ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Rebuilds the file list from mDir and ends the Bluetooth link if it is still up.
		setListView();
		if (ContextUtil.btService.isConnected()) {
			ContextUtil.btService.Stop();
		}
	}

	/**
	 * The click listener is attached only on the first call. Every call replaces mArray, so all
	 * earlier checkmarks are lost. A missing or empty folder leaves mArray empty, which makes the
	 * delete, merge and mail actions find nothing checked.
	 */
	public void setListView() {
		if (mFileView == null) {
			mFileView = findViewById(R.id.lvFileList);
			mFileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					if (mArray != null && mArray.size() > 0)
					{
						FileListItem item = mArray.get(i);
						CheckBox cb = view.findViewById(R.id.cbFLSelect);
						// Flips the row's checkbox and stores the new state in the item, which is
						// what the buttons read.
						item.Checked = !cb.isChecked();
						cb.setChecked(item.Checked);
						if (cb.isChecked())
						{
							view.setBackgroundColor(0xffdddddd);
						}
						else
						{
							view.setBackgroundColor(0x33ffffff);
						}
					}
				}
			});
		}

		mArray = new ArrayList<FileListItem>();
		if (!mDir.exists() || mDir.list().length <= 0)
		{
			EmptyAdapter ea = new EmptyAdapter(context);
			mFileView.setAdapter(ea);
			return;
		}
		mAdapter = new FileListAdapter(context, mArray);
		mFileView.setAdapter(mAdapter);
		updateList();
	}

	/**
	 * Compares the joined date and time strings. Both formats are fixed-width with the most
	 * significant field first, so string order matches time order. Files modified in the same
	 * minute compare equal.
	 */
	private static final Comparator<FileListItem> fileDateComparator = new Comparator<FileListItem>()
	{
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(FileListItem file2, FileListItem file1)
		{
			return collator.compare(file2.Date + file2.Time, file1.Date + file1.Time);
		}
	};

	private void updateList()
	{
		Log.d(TAG, "--- Update list start ---");
		Log.d(TAG, "Directory => " + mDir);
		if (mDir.exists())
		{
			// Each entry in the folder, whether a file or a directory, becomes one item stamped
			// with its last-modified date and minute.
			for (int i = 0; i < mDir.list().length; i++)
			{
				FileListItem item = new FileListItem();
				item.Name = mDir.list()[i];
				File file = new File(mDir, item.Name);
				item.Date = (new SimpleDateFormat("yyyy.MM.dd")).format(file.lastModified());
				item.Time = (new SimpleDateFormat("HH:mm")).format(file.lastModified());
				mArray.add(item);
			}
			// Sorts in ascending order, then reverses, so the newest files come first.
			Collections.sort(mArray, fileDateComparator);
			Collections.reverse(mArray);
			// Relies on setListView having just created mAdapter.
			mAdapter.setArray(mArray);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setButton()
	{
		mBtnConnect = findViewById(R.id.btn_get_data);
		mBtnConnect.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, BluetoothDevices.class);
				startActivityForResult(intent, SCAN_REQUEST_CONNECT_DEVICE_INSECURE);
			}
		});
		mBtnDelete = findViewById(R.id.btnFileDelete);
		mBtnDelete.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("파일삭제");
				builder.setMessage("선택한 파일을 삭제할까요?");
				builder.setCancelable(false);
				builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int which)
					{
					}
				});
				builder.setPositiveButton("삭제", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int which)
					{
						// Deletes every checked file and sends a media-scanner broadcast for each
						// path, so the removal is seen by the media store.
						int iCount = 0;
						for (int i = 0; i < mArray.size(); i++)
						{
							if (mArray.get(i).Checked)
							{
								(new File(mDir, mArray.get(i).Name)).delete();
								Log.d(TAG, "Delete file => " + mArray.get(i).Name);
								iCount++;
								getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.parse("file://" + mDir.getAbsolutePath() + "/" + mArray.get(i).Name)));
								Log.d(TAG, "file://" + mDir.getAbsolutePath() + "/" + mArray.get(i).Name);
							}
						}
						if (iCount == 0)
						{
							Toast.makeText(getApplicationContext(), "선택한 파일이 없습니다", Toast.LENGTH_SHORT).show();
						}
						// Rebuilds the list after deletion, which also clears the selection.
						setListView();
					}
				});
				builder.show();
			}
		});

		mBtnMerge = findViewById(R.id.btn_file_fusion);
		mBtnMerge.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// On success, mBarcodeArray holds the lines of the checked files, and they are
				// offered for saving as one set.
				if (mergeFiles())
				{
					if (mBarcodeArray == null) {
						mBarcodeArray = new ArrayList<String>();
					}
					mDlgSaveFile = new SaveFileDialog(mBarcodeArray);
					mDlgSaveFile.show(getFragmentManager(), null);
				}
			}
		});

		mBtnSendMail = findViewById(R.id.btn_send_mail);
		mBtnSendMail.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Attaches every checked file as a stream. The recipient is left empty so the user
				// fills it in within the mail app.
				Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				email.setType("*/*");
				String emailAddress = "";
				String body = "장서점검 데이터입니다.";
				String[] to = { emailAddress };
				ArrayList<Uri> uris = new ArrayList<Uri>();
				email.putExtra(Intent.EXTRA_EMAIL, to);
				email.putExtra(Intent.EXTRA_SUBJECT, "장서점검 데이터");
				email.putExtra(Intent.EXTRA_TEXT, body);
				for (int i = 0; i < mArray.size(); i++)
				{
					if (mArray.get(i).Checked)
					{
						File fileIn = new File(mDir, mArray.get(i).Name);

						Uri u;
						// From Android N on, the file is shared through FileProvider, using the
						// package name as the authority.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							u = FileProvider.getUriForFile(context, getPackageName(), fileIn);
						} else {
							u = Uri.fromFile(fileIn);
						}
						uris.add(u);
					}
				}
				email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				startActivity(createEmailOnlyChooserIntent(email, "select to email"));
			}
		});
	}

	/**
	 * Finds the apps that handle a mailto SENDTO and clones the source intent once per app, so the
	 * chooser lists only mail apps. The first clone becomes the chooser's target and the rest
	 * become initial intents. If no app matches, it falls back to a plain chooser over the source
	 * intent.
	 */
	public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
		Log.d(TAG, "createEmailOnlyChooserIntent");
		Stack<Intent> intents = new Stack<Intent>();
		// a mailto address is used only to find the installed e-mail apps
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","user@mail.example", null));
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(i, 0);

		for(ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		if(!intents.isEmpty()) {
			// remove(0) takes the bottom element of the Stack, not the top one.
			Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

	/**
	 * Needs at least two checked files; otherwise it shows an alert and returns false. The lines
	 * of each checked file are appended to whatever mBarcodeArray already holds.
	 */
	private boolean mergeFiles() {
		if (mBarcodeArray == null) {
			mBarcodeArray = new ArrayList<String>();
		}
		int mergeCount = 0;

		for (int i = 0; i < mArray.size(); i++) {
			if (mArray.get(i).Checked) {
				mergeCount++;
			}
			Log.d(TAG, "Count:=============="+ mergeCount);
		}

		if (mergeCount < 2) {
			new AlertDialog.Builder(this).setCancelable(false).setTitle("파일 선택").setMessage("2개 이상의 파일을 선택해주세요").setPositiveButton("확인", null).show();
			return false;
		} else {
			for (int i = 0; i < mArray.size(); i++) {
				if (mArray.get(i).Checked) {
					File name = new File(mDir, mArray.get(i).Name);
					Log.d(TAG, "i======" + i);
					try {
						FileInputStream fis = new FileInputStream(name);
						// The stream's available() count is used as the file size for the buffer.
						int length = fis.available();
						byte[] data = new byte[length];
						while (length > 0) {
							if (fis.read(data) == -1) {
								break;
							}
						}
						fis.close();

						// Decodes with the platform default charset and splits on CRLF. Trailing
						// empty strings are dropped, so "A\r\nB\r\n" yields A and B.
						String dataString = new String(data);
						String[] strTmp = dataString.split("\r\n");
						for (int p = 0; p < strTmp.length; p++) {
							mBarcodeArray.add(strTmp[p]);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}
	/**
	 * Hands the plain files of the folder to the media scanner, then recurses into each subfolder.
	 */
	public static void rescanFolder(Context context, String path) {
		File dir = new File(path);
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});

		// Take a list of path
		String paths[] = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getAbsolutePath();
		}

		// Scan all the files in the folder
		MediaScannerConnection.scanFile(context, paths, null, null);

		// Take a list of sub directory
		File folders[] = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		for (int i = 0; i < folders.length; i++) {
			rescanFolder(context, folders[i].getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Bluetooth-enable request also ends up here, but the switch has no case for it.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case SCAN_REQUEST_CONNECT_DEVICE_INSECURE: {
				String address = data.getExtras().getString(BluetoothDevices.SCAN_EXTRA_DEVICE_ADDRESS);
				Log.d(TAG, "SCAN_REQUEST_CONNECT_DEVICE_INSECURE : " + address);
				if (address != null && !address.isEmpty()) {
					// Get the BluetoothDevice object
					BluetoothDevice device = mBTAdapter.getRemoteDevice(address);
					// Attempt to connect to the device
					ContextUtil.btService.Connect(device);
					// This rebinds the handler, which matters when btService was created earlier
					// with an older handler.
					ContextUtil.btService.setHandler(ContextUtil.mScanHandler);
				}
			}
			break;
		}
	}

	/**
	 * Asks the user to turn Bluetooth on if it is off. The static service is created only once per
	 * process. Any open connection is stopped, so the screen always starts disconnected.
	 */
	private void setScanner() {
		// Get local Bluetooth adapter
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBTAdapter == null) {
			Toast.makeText(getApplicationContext(), "블루투스를 지원하지 않습니다", Toast.LENGTH_LONG).show();
		} else if (!mBTAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, SCAN_REQUEST_ENABLE_BT);
		}

		if (ContextUtil.btService == null) {
			ContextUtil.btService = new BluetoothSPPService(this, ContextUtil.mScanHandler);
		}
		if (ContextUtil.btService.isConnected()) {
			ContextUtil.btService.Stop();
		}
	}

	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A dropped ACL link stops the service. A new link copies the last requested device
			// address into the last connected address, if one was requested.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))  { // Disconnection
				ContextUtil.btService.Stop();
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) { // Connected
				String address = PreferenceUtil.lastRequestDeviceAddress();

				if (TextUtils.isEmpty(address)) {
					return;
				} else {
					PreferenceUtil.putLastConnectedDeviceAddress(address);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
