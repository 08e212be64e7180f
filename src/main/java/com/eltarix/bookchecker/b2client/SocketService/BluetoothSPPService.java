/*
 * Connects to a remote Bluetooth device over an RFCOMM serial-port socket, reads a small packet
 * protocol and newline-ended barcode lines from it, and reports state changes and received data to
 * a Handler as Messages. Connect starts a ConnectThread. That thread connects, then in
 * ManageConnectedSocket prepares a Looper, starts a ConnectedThread to do the reading, and blocks
 * in Looper.loop until ConnectedThread.Cancel quits it. The reader thread fills the service fields
 * mStrBarcode and mDataCount and calls setState, which packs them into a Bundle and resets them.
 * Stop cancels both threads, and the two share one socket.
 */
package com.eltarix.bookchecker.b2client.SocketService;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eltarix.bookchecker.b2client.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BluetoothSPPService extends Service {
    private static final String TAG = "BluetoothSPPService";
    /**
     * Last decoded barcode line. The reader thread writes it, and setState empties it when posting
     * STATE_MSG_READ.
     */
    public String mStrBarcode;

    private static class UUIDNums {
        // SPP用UUID
        static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
    }

    // BT status value
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device

    /**
     * Values 0 to 3, -1 and -3 are connection states that get display text in setState. Values 10,
     * 11, 30 and 31 are data events sent under their own Handler message codes.
     */
    public static final int STATE_NONE_DEVICE = -1; // Device not found
    public static final int STATE_DISCONNECTED_DEVICE = -3; // Device.disconnected
    public static final int STATE_ACCEPT_OK = 30;  //  from consol, accepted connection
    public static final int STATE_RECV_DATA = 31;  //  total count for send data
    public static final int STATE_MSG_READ = 10;  //  sending message
    public static final int STATE_RECV_TOTAL = 11;

    /**
     * Gates only some debug logs. setState and getPacket log regardless.
     */
    private boolean debug = true;

    private Context mContext;

    private BluetoothAdapter mBTAdapter;

    private String mBTDeviceName;

    private ConnectThread mConnectThread;

    private ConnectedThread mConnectedThread;

    /**
     * Written by setState only when a Handler is set, and read by getState.
     */
    private int mState = STATE_NONE;
    private Handler mHandler;

    /**
     * Socket streams, set by the ConnectedThread constructor and used by getPacket.
     */
    private InputStream mInputStream;
    private OutputStream mOutStream;
    /**
     * Count decoded from a data-count or total packet. setState sends it and resets it to 0.
     */
    private int mDataCount = 0;

    private String mAddress = "";

    /**
     * Android creates a Service through a public no-argument constructor. This one leaves the
     * context, adapter and handler null.
     */
    public BluetoothSPPService() {
    }

    /**
     * BluetoothSPPService constructor
     *
     * @param context
     * @param handler
     */
    public BluetoothSPPService(Context context, Handler handler) {
        // init
        mContext = context;
        // getDefaultAdapter returns null on a device without Bluetooth hardware.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;

        if (debug) {
            Log.d(TAG, "-------------------------------------------------");
            Log.d(TAG, "BluetoothSPPService create");
        }
    }

    /**
     * Handler for service sending message
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * mac 어드레스를 받아서 연결할 때 사용한다.
     *
     * @param address
     */
    public void Connect(String address) {
        // getRemoteDevice throws IllegalArgumentException when the address is not a valid MAC
        // string.
        this.Connect(mBTAdapter.getRemoteDevice(address));
        mAddress = address;
    }

    /**
     * 서비스를 시작하기 위해 접속 시도한다.
     *
     * @param pairedDevice
     */
    public void Connect(BluetoothDevice pairedDevice) {
        // 페어링시도
        mConnectThread = new ConnectThread(pairedDevice);
        // Each call starts a fresh ConnectThread and replaces mConnectThread. An earlier thread
        // keeps running unless Stop was called first.
        mConnectThread.start();
        mAddress = pairedDevice.getAddress();
    }

    /**
     * 디바이스 mac address를 반환한다.
     *
     * @return string
     */
    public String getAddress() {
        // Empty while no connected socket exists, including during a connection attempt.
        if (isConnected()) {
            return mAddress;
        } else {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 접속된 디바이스 이름
     *
     * @return
     */
    public String getBTName() {
        Log.d(TAG, "------- getBTName : " + mBTDeviceName);
        // mBTDeviceName keeps the last device's name after a disconnect, so the name is returned
        // only while connected.
        if (isConnected()) {
            return mBTDeviceName;
        } else {
            return "";
        }
    }

    /*
     * 서비스의 접속상태를 반환한다.
	 */
    public boolean isConnected() {
        if (mConnectedThread == null) {
            return false;
        }

        // Follows the socket's own flag, so it turns false once the socket is closed.
        return mConnectedThread.isConnected();
    }

    /**
     * Stop
     * 쓰레드 종료
     */
    public synchronized void Stop() {
        if (debug) {
            Log.d(TAG, "Stop()");
        }

        // 접속시도 종료
        if (mConnectThread != null) {
            // Both threads hold the same socket. Closing it here also makes a pending connect or a
            // blocked read in ConnectedThread fail with IOException.
            mConnectThread.Cancel();
            mConnectThread = null;
        }

        // 접속된 쓰레드 종료
        if (mConnectedThread != null) {
            // Cancel also sends STATE_DISCONNECTED_DEVICE and quits the looper that keeps
            // ConnectThread alive.
            mConnectedThread.Cancel();
            mConnectedThread = null;
        }
    }

    /**
     * mConnectedThread를 백그라운드로 돌린다.
     */
    private void ManageConnectedSocket(BluetoothSocket socket) {
        // Runs on ConnectThread. The Looper must be prepared before the ConnectedThread is built,
        // because its constructor captures Looper.myLooper() for Cancel to quit.
        Looper.prepare();

        mBTDeviceName = socket.getRemoteDevice().getName();

        // Discovery is stopped because it slows data transfer on an open Bluetooth connection.
        mBTAdapter.cancelDiscovery();

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        setState(STATE_CONNECTED);
        // Blocks ConnectThread here until ConnectedThread.Cancel quits this looper.
        Looper.loop();
    }

    /**
     * psp 접속이 끊어졌음을 알린다.
     */
    private void connectionLost() {
        if (debug) {
            Log.d(TAG, "connectionLost()");
        }

        // 접속된 쓰레드 종료
        if (mConnectedThread != null) {
            // 접속된 상태일때만 종료
            if (mConnectedThread.isConnected()) {
                // Only a socket that still reports connected is cancelled. When it is already
                // closed, no STATE_DISCONNECTED_DEVICE message is sent from here and the looper
                // keeps running.
                mConnectedThread.Cancel();
            }
        }
    }

    /**
     * 연결실패
     */
    private void connectionFailed() {
        // Goes out on the SCAN_MESSAGE_TOAST path with its display text.
        setState(STATE_NONE_DEVICE);
    }

    /**
     * 접속상태를 변경한다.
     *
     * @param state
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);

        // Handler is null.
        if (mHandler == null) return;

        // mState changes only when a Handler is set. Without one, getState keeps returning the old
        // value.
        mState = state;
        Message msg;
        String strDisp = "";

        // Only the connection states get text. The four data events leave strDisp empty.
        if (state == BluetoothSPPService.STATE_NONE) {
            strDisp = "대기중...";
        } else if (state == BluetoothSPPService.STATE_LISTEN) {
            strDisp = "대기중...";
        } else if (state == BluetoothSPPService.STATE_CONNECTING) {
            strDisp = "북체커와 연결중...";
        } else if (state == BluetoothSPPService.STATE_CONNECTED) {
            strDisp = "북체커와 연결되었습니다";
        } else if (state == BluetoothSPPService.STATE_NONE_DEVICE) {
            strDisp = "북체커 확인필요";
        } else if (state == BluetoothSPPService.STATE_DISCONNECTED_DEVICE) {
            strDisp = "북체커와 연결이 끊어졌습니다";
        } else {
            strDisp = "";
        }

        // The barcode is handed over once, because the field is emptied right after it is copied
        // into the bundle.
        if (state == BluetoothSPPService.STATE_MSG_READ) {  //  from console
            msg = mHandler.obtainMessage(ContextUtil.SCAN_MESSAGE_READ);
            Bundle bundle = new Bundle();
            bundle.putString("toast", mStrBarcode);
            mStrBarcode = "";
            bundle.putString("state", state + "");
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        } else if (state == BluetoothSPPService.STATE_ACCEPT_OK) {  // from console, accepted connection
            msg = mHandler.obtainMessage(ContextUtil.SCAN_MESSAGE_ACCEPT_OK);
            Bundle bundle = new Bundle();
            bundle.putString("toast", strDisp);
            bundle.putString("state", state + "");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } else if (state == BluetoothSPPService.STATE_RECV_DATA) {  //  total count for send data
            msg = mHandler.obtainMessage(ContextUtil.SCAN_MESSAGE_RECV_START);
            Bundle bundle = new Bundle();
            bundle.putString("toast", strDisp);
            bundle.putInt("size", mDataCount);
            // Reset after sending, so each count is delivered once.
            mDataCount = 0;
            bundle.putString("state", state + "");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } else if (state == BluetoothSPPService.STATE_RECV_TOTAL) {  //  total count for send data
            msg = mHandler.obtainMessage(ContextUtil.SCAN_RECEIVE_TOTAL_NUM);
            Bundle bundle = new Bundle();
            bundle.putInt("size", mDataCount);
            mDataCount = 0;
            bundle.putString("state", state + "");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } else {
            msg = mHandler.obtainMessage(ContextUtil.SCAN_MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString("toast", strDisp);
            // Unlike the other branches, state is stored here as an int rather than a String, so
            // receivers must read it with getInt.
            bundle.putInt("state", state);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {

        /**
         * Null when socket creation failed, in which case run reports connectionFailed.
         */
        private BluetoothSocket btSocket;

        public ConnectThread(BluetoothDevice device) {

            BluetoothSocket mTmpSocket = null;

            try {
                // The insecure variant opens the link without requiring device authentication.
                mTmpSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(UUIDNums.UUID_SPP));
            } catch (IOException e) {
            }

            btSocket = mTmpSocket;
        }

        @Override
        public void run() {
            // the socket could not be made, e.g. with Bluetooth off
            if (btSocket == null) {
                connectionFailed();
                return;
            }
            try {
                // Blocks until the connection succeeds or throws.
                btSocket.connect();

                // STATE_CONNECTING is sent only after connect succeeds, and ManageConnectedSocket
                // follows at once with STATE_CONNECTED.
                setState(STATE_CONNECTING);

                Log.d(TAG, "Running");

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "close() of connect socket failed", e);

                // Reports STATE_NONE_DEVICE, then closes the socket and ends the thread.
                connectionFailed();

                try {
                    btSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                return;
            }

            // Does not return until the connected thread's Cancel quits the looper, so this thread
            // lives as long as the connection.
            ManageConnectedSocket(btSocket);

        }// run()

        public void Cancel() {

            try {
                if (btSocket != null)
                    btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }// Socket Thread

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket btSocket;
        boolean flagConnection = false;
        // the looper that ManageConnectedSocket runs on the connecting thread; Cancel ends it
        private final Looper connectLooper = Looper.myLooper();

        /**
         * Built on ConnectThread inside ManageConnectedSocket, so the service-wide stream fields
         * are set before start().
         */
        public ConnectedThread(BluetoothSocket socket) {
            btSocket = socket;
            InputStream tmpIn = null;

            try {
                tmpIn = btSocket.getInputStream();
                mOutStream = btSocket.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // If getInputStream threw, this is null and getPacket's read loop ends at once.
            mInputStream = tmpIn;
        } // ConnectedThread

        /**
         * connect 중 slave mode와 통신하기 위해 쓰레드로 작동.
         */
        @Override
        public void run() {

            // Message 가 있는지 계속 체크하면서 있으면 읽어오고 없으면 대기한다.
            getPacket();

        }

        /**
         * Reads one line through a new BufferedReader over the socket stream and posts it as
         * STATE_MSG_READ. On failure it calls connectionLost and returns false.
         */
        private boolean getBarcodeData() {
            BufferedReader in = new BufferedReader(new InputStreamReader(mInputStream));

            try {
                mStrBarcode = in.readLine();

                Log.d(TAG, "mStrBarcode : " + mStrBarcode);

                setState(STATE_MSG_READ);

                return true;

            } catch (Exception e) {
                connectionLost();

                e.printStackTrace();
            }

            return false;
        }

        /**
         * 접속되었는지 여부를 반환한다.
         *
         * @return
         */
        public boolean isConnected() {
            if (btSocket == null) return false;

            return btSocket.isConnected();
        }

        /**
         * 접속종료
         */
        public void Cancel() {
            try {

                // The socket is closed only while it reports connected. The disconnect message and
                // the looper quit follow in every case where close does not throw.
                if (btSocket != null && btSocket.isConnected())
                    btSocket.close();

                setState(STATE_DISCONNECTED_DEVICE);
                // Ends Looper.loop in ManageConnectedSocket so ConnectThread can finish.
                connectLooper.quit();
                Log.d(TAG, "ConnectedThread - Cancel()");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        private boolean getPacket() {
            // Holds the bytes of a line not yet ended, carried across reads. lineSize is their
            // count.
            byte[] lineBuf = new byte[1024];
            int lineSize = 0;

            int nRead;
            int nTotBytes = 0;

            if (mOutStream != null) {
                try {
                    // The session opens with a connection request. A reply starting with the
                    // PACK_CONNECTION_ACCEPT header is handled in the loop below.
                    mOutStream.write(MainActivity.PACK_CONNECTION_REQUEST);
                    Log.d(TAG, "-- Request connection --");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Gathers bytes across reads until a reply packet is complete or the bytes are handled
            // as text. nTotBytes tracks how many it holds.
            ByteBuffer bBuffer = ByteBuffer.allocate(200);

            try {

                while (mInputStream != null) {

                    byte[] buffer = new byte[64];
                    // Blocks until at least one byte arrives, reading up to 64.
                    nRead = mInputStream.read(buffer);
                    // End of stream means the peer closed the link.
                    if (nRead == -1) {
                        Cancel();
                        return false;
                    }

                    // drop incomplete data that no longer fits in the packet buffer
                    if (nRead > bBuffer.remaining()) {
                        // For example, with 150 bytes pending, 50 remain free. A 64-byte read then
                        // discards the 150, and the buffer restarts with the new 64.
                        bBuffer.clear();
                        nTotBytes = 0;
                    }

                    bBuffer.put(buffer, 0, nRead);
                    nTotBytes += nRead;

                    Log.d(TAG, "----- Receive Length => " + nRead + " -----");
                    Log.d(TAG, "----- bBuffer => " + bBuffer.get(0) + ", " + bBuffer.get(1) + ", " + bBuffer.get(2));

                    // Set true when the buffer was taken as a reply packet, whether handled or
                    // still waiting for bytes, so the text path below is skipped.
                    boolean reservedIsValid = true;

                    if (nTotBytes > 0) {
                        // A reply is recognised by its first three bytes matching a header
                        // constant. A match on the first byte alone falls through to the text
                        // path.
                        if (bBuffer.get(0) == MainActivity.PACK_CONNECTION_ACCEPT[0]) {
                            if (bBuffer.get(1) == MainActivity.PACK_CONNECTION_ACCEPT[1] && bBuffer.get(2) == MainActivity.PACK_CONNECTION_ACCEPT[2]) {
                                reservedIsValid = true;

                                // When not 'Main_getdata1339' ask for no data, and keep reading
                                if (!ContextUtil.ACTIVITY.getLocalClassName().equals("Main_getdata1339")) {
                                    // ContextUtil.ACTIVITY must be set, since its class name
                                    // decides the path. Outside that activity, the accept is
                                    // dropped and no data request is sent.
                                    bBuffer.clear();
                                    nTotBytes = 0;
                                    continue;
                                }

                                Log.d(TAG, "Receive PACK_CONNECTION_ACCEPT");

                                // sending file sending request
                                mOutStream.write(MainActivity.PACK_SEND_DATA_REQUEST);

                                // Emptied so the next read starts a new packet.
                                bBuffer.clear();
                                nTotBytes = 0;
                            } else {
                                reservedIsValid = false;
                            }
                        } else if (bBuffer.get(0) == MainActivity.PACK_SEND_DATA_ACCEPT[0]) {
                            if (bBuffer.get(1) == MainActivity.PACK_SEND_DATA_ACCEPT[1] && bBuffer.get(2) == MainActivity.PACK_SEND_DATA_ACCEPT[2]) {
                                reservedIsValid = true;

                                // When not 'Main_getdata1339' return true
                                if (!ContextUtil.ACTIVITY.getLocalClassName().equals("Main_getdata1339")) {
                                    // Returning ends run(), so this reader thread stops while the
                                    // socket stays open.
                                    return true;
                                }

                                Log.d(TAG, "Receive PACK_SEND_DATA_ACCEPT");

                                // get data count, once all of it is here
                                if (nTotBytes < 7) continue;
                                // Bytes 3 to 6 carry the count. With fewer than 7 bytes, the
                                // header stays in bBuffer and the next read is appended to it.
                                byte[] countInfo = new byte[4];
                                countInfo[0] = bBuffer.get(3);
                                countInfo[1] = bBuffer.get(4);
                                countInfo[2] = bBuffer.get(5);
                                countInfo[3] = bBuffer.get(6);
                                mDataCount = byte2Int(countInfo);
                                setState(STATE_RECV_DATA);

                                bBuffer.clear();
                                nTotBytes = 0;
                            } else {
                                reservedIsValid = false;
                            }
                        } else if (bBuffer.get(0) == MainActivity.PACK_SEND_TOTAL_ACCEPT[0]) {
                            if (bBuffer.get(1) == MainActivity.PACK_SEND_TOTAL_ACCEPT[1] && bBuffer.get(2) == MainActivity.PACK_SEND_TOTAL_ACCEPT[2]) {
                                reservedIsValid = true;

                                Log.d(TAG, "Receive PACK_SEND_TOTAL_ACCEPT");

                                // get total barcode counter, once all of it is here
                                if (nTotBytes < 7) continue;
                                // Same layout as the data-count packet, but handled in every
                                // activity and also stored in ContextUtil.mBarcodeTotal.
                                byte[] countInfo = new byte[4];
                                countInfo[0] = bBuffer.get(3);
                                countInfo[1] = bBuffer.get(4);
                                countInfo[2] = bBuffer.get(5);
                                countInfo[3] = bBuffer.get(6);
                                mDataCount = byte2Int(countInfo);
                                ContextUtil.mBarcodeTotal = mDataCount;
                                setState(STATE_RECV_TOTAL);

                                bBuffer.clear();
                                nTotBytes = 0;
                            } else {
                                reservedIsValid = false;
                            }
                        } else {
                            reservedIsValid = false;
                        }
                    } else {
                        reservedIsValid = false;
                    }

                    if (reservedIsValid == true) {
                        continue;
                    }

                    // condition of  (bBuffer.get(0) == 0x10 || bBuffer.get(0) == 0x20) && bBuffer.get(1) == 0x10
                    // is preserved signal from bluetooth ack(0x10 0x10 or 0x20 0x10 ~~)
                    if (!((bBuffer.get(0) == 0x10 || bBuffer.get(0) == 0x20) && bBuffer.get(1) == 0x10)) {
                        // Bytes not taken as a packet are treated as text. Each ended line is
                        // posted on its own, and the unended tail is kept in lineBuf.
                        byte[] prcData = new byte[nTotBytes];
                        bBuffer.position(0);
                        bBuffer.get(prcData);

                        // Index in prcData where the current line starts.
                        int startIdx = 0;

                        for (int i = 0; i < nTotBytes; i++) {
                            if (prcData[i] == 0x0A) {
                                // A bare LF ends a line only when earlier reads left bytes in
                                // lineBuf, and the line is built from lineBuf alone. trim drops a
                                // CR carried over from the end of the previous read. With nothing
                                // pending, the LF is passed over and startIdx stays where it is.
                                if (lineSize != 0) {
                                    lineBuf[lineSize] = 0x0A;
                                    lineSize += 1;

                                    // the line's CR LF is not part of it
                                    String strLine = new String(lineBuf, 0, lineSize).trim();

                                    mStrBarcode = strLine;

                                    if (null != mStrBarcode && !mStrBarcode.isEmpty()) {
                                        // Any CR or LF still inside the line becomes a space.
                                        mStrBarcode = mStrBarcode.replaceAll("(\r\n|\r|\n|\n\r)", " ");

                                        setState(STATE_MSG_READ);
                                    }

                                    startIdx = i + 1;
                                    lineSize = 0;
                                }
                            } else if (prcData[i] == 0x0D) {
                                // A CR counts only when the next byte in this read is LF. A CR at
                                // the very end of a read stays in the tail and is trimmed once the
                                // LF arrives.
                                if (i < nTotBytes - 1 && prcData[i + 1] == 0x0A) {

                                    String strLine;

                                    if (lineSize != 0) {
                                        // Joins the pending bytes with this read's bytes before
                                        // the CR. For example, "97889" pending plus a read of
                                        // "12345\r\n" gives "9788912345". startIdx is 0 here,
                                        // since pending bytes exist only before a read's first
                                        // line end.
                                        byte[] byTmpBuf = new byte[lineSize + (i - startIdx)];
                                        System.arraycopy(lineBuf, 0, byTmpBuf, 0, lineSize);

                                        System.arraycopy(prcData, 0, byTmpBuf, lineSize, i - startIdx);

                                        strLine = new String(byTmpBuf);
                                        lineSize = 0;
                                    } else {
                                        // With nothing pending, the line is this read's bytes from
                                        // startIdx up to the CR.
                                        strLine = new String(prcData, startIdx, i - startIdx);
                                    }

                                    mStrBarcode = strLine;

                                    // Skips the LF so it is not taken again as a line end.
                                    i = i + 1;

                                    // convert
                                    if (null != mStrBarcode && !mStrBarcode.isEmpty()) {
                                        mStrBarcode = mStrBarcode.replaceAll("(\r\n|\r|\n|\n\r)", " ");

                                        setState(STATE_MSG_READ);
                                    }

                                    startIdx = i + 1;
                                }
                            }
                        }

                        // the unended rest joins what is already pending
                        if (startIdx != nTotBytes) {
                            // lineBuf is fixed at 1024 bytes, so a line left unended across reads
                            // must fit within it.
                            System.arraycopy(prcData, startIdx, lineBuf, lineSize, prcData.length - startIdx);
                            lineSize += prcData.length - startIdx;
                        }

                        // The text path always empties the packet buffer. Only lineBuf carries
                        // bytes forward.
                        bBuffer.clear();
                        nTotBytes = 0;
                    }
                }
            } catch (IOException e) {
                if (debug) {
                    Log.d(TAG, "getPacket()");
                }
                // A read error, including one caused by Stop closing the socket, ends the loop
                // here.
                connectionLost();

                e.printStackTrace();

                return false;
            }

            // Reached only when mInputStream is null.
            return false;
        }

        private int byte2Int(byte[] bRefArr) {
            // Big-endian, with byte 0 the highest. Masking with 0xFF stops sign extension, so a
            // byte 0xFF counts as 255, not -1. For example, 00 00 01 2C gives 256 + 44 = 300.
            return ((bRefArr[0] & 0xFF) << 24) |
                    ((bRefArr[1] & 0xFF) << 16) |
                    ((bRefArr[2] & 0xFF) << 8) |
                    (bRefArr[3] & 0xFF);
        }
    }// Connect Thread
}
