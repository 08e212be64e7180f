/*
 * Holds process-wide static state shared between the scanner, network and UI code: the application
 * context and activity, the Bluetooth and socket services with their handlers, scanned barcode
 * data, matching and duplicate-check flags, and the message codes posted to those handlers. None
 * of these fields is synchronized, and each is read and written directly by other classes.
 */
package com.eltarix.bookchecker.b2client.SocketService;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class ContextUtil 
{
	
	public static Context CONTEXT;
	/**
	 * Incremented by the appNetwork receiver on every broadcast it receives, before the action is
	 * checked, and printed in its log lines.
	 */
	public static int count; //네트워크상태 체크 갯수
	/**
	 * Scan message codes overlap the SERVER_* values, so 1 is both SCAN_MESSAGE_DEVICE_NAME and
	 * SERVER_CONNECTED, and a code has meaning only together with the handler that receives it.
	 */
	public static final int SCAN_MESSAGE_DEVICE_NAME = 1;
    public static final int SCAN_MESSAGE_TOAST = 2;
    public static final int SCAN_MESSAGE_READ = 3;
    public static final int SCAN_MESSAGE_ACCEPT_OK = 4;
    public static final int SCAN_MESSAGE_RECV_START = 5;
    public static final int SCAN_MESSAGE_DEVICE_ADDRESS = 11;
    
    public static ArrayList<String> mBarcodeData = new ArrayList<>();
    public static int mBarcodeTotal;
    public static AppCompatActivity ACTIVITY;
    /**
     * TCPIPSocketService clears this before it posts SERVER_LOST or SERVER_LOST_MATCH, and again
     * whenever its reader closes the socket.
     */
    public static boolean isPCMatched = false;
    
    public static boolean DUPLICATE_CHECK_RELEASE = false;
    public static boolean DUPLICATE_CHECK_WAREHOUSING = false;
    public static boolean DUPLICATE_CHECK_RETURN = false;
    public static boolean DUPLICATE_CHECK_REAL_STOCK = false;
    //////////////////////////////////////////////////////////////
    /**
     * 스캐너 부분/
     */
    public static final int SCAN_RECEIVE_TOTAL_NUM = 201;
    public static BroadcastReceiver mReceiver = null;
 
    public static BluetoothSPPService btService = null;
 
    public static final int DISS = 55;
 
    public static final int SCAN_REQUEST_ENABLE_BT = 100;
 
    public static final int SCAN_REQUEST_CONNECT_DEVICE_INSECURE = 200;

	public static Handler mScanHandler = null;
	public static BluetoothAdapter mBTAdapter = null;
 
    //////////////////////////////////////////////////////////////
	
	
	

    /**
     * 통신 부분
     */
    public static TCPIPSocketService mSocketService = null;
    /**
     * Must be set before TCPIPSocketService.connect is called, because every status change,
     * including SERVER_CONNECTED from the connect thread, is posted to it.
     */
    public static Handler mServerHandler = null;
    /**
     * These codes are passed to TCPIPSocketService.setStatus and arrive at mServerHandler as
     * Message.what, with an empty Bundle.
     */
    public static final int SERVER_CONNECTED = 1;
    public static final int SERVER_MATCHED = 2;
    public static final int SERVER_LOST = 3;
    public static final int SERVER_LOST_MATCH = 4;
    public static final int SERVER_MATCHED_FAIL = 5;
    
    
}
