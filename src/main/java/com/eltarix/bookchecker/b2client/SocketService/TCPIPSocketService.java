/*
 * Keeps one TCP connection to the PC server and reports its state to ContextUtil.mServerHandler.
 * connect starts a thread that opens a socket on MAIN_PORT to the address saved under PC_ADDRESS,
 * falling back to MAIN_IP; on success it starts a reader thread and posts SERVER_CONNECTED. The
 * reader parses length-prefixed packets, answers keep-alive requests and turns matching and
 * disconnect replies into status codes. Outgoing packets are written on the caller's thread
 * through the same socket, and a read or write failure closes it and posts SERVER_LOST.
 */
package com.eltarix.bookchecker.b2client.SocketService;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TCPIPSocketService extends Service
{
	private final String TAG = "TCPIPSocketService";
	private final boolean D = true;

	public final static String MAIN_IP = "203.0.113.10";
	public final static int MAIN_PORT = 7979;
	/**
	 * Preference key of the PC's address; MAIN_IP while it is unset.
	 */
	public final static String PC_ADDRESS = "PC_ADDRESS";
	
	private Socket mSocket = null;

	private Handler mHandler = null;
	public TCPIPSocketService()
	{
		
		
		mHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	ConnectThread mConnectThread = null;
	ConnectedThread mConnectedThread = null;

	/**
	 * Each call starts a new connect thread. A failed attempt only shows a toast and posts no
	 * status, so the handler hears about success alone.
	 */
	public void connect()
	{
		mConnectThread = new ConnectThread();
		mConnectThread.start();
	}

	public void onConnected(Socket socket)
	{
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setStatus(ContextUtil.SERVER_CONNECTED);
	}
	
	public void disConnect() {
		if(mConnectedThread != null) {
			mConnectedThread.close();
		}
	}
	
	/**
	 * Until the reader thread exists and its socket reports connected, packets are dropped without
	 * notice.
	 */
	public void sendData(int protocol, String data) {
		if(mConnectedThread != null && mConnectedThread.isConnected() == true) {
			mConnectedThread.sendData(protocol, data);
		}
	}
	
	/**
	 * isPCMatched is cleared before the message is posted, so code that reads it after receiving
	 * SERVER_LOST or SERVER_LOST_MATCH sees false.
	 */
	public void setStatus(int status)
	{
		if(status == ContextUtil.SERVER_LOST) {
			ContextUtil.isPCMatched = false;
		} else if(status == ContextUtil.SERVER_LOST_MATCH) {
			ContextUtil.isPCMatched = false;
		}
		
		Message msg = ContextUtil.mServerHandler.obtainMessage(status);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		ContextUtil.mServerHandler.sendMessage(msg);
	}
	
	public boolean isConnected() {
		if(mConnectedThread == null) {
			return false;
		}
		return mConnectedThread.isConnected();
	}
	
	
	public void onLostConnection() {
		if(mConnectedThread != null) {
			mConnectedThread.close();
		}
	}
	
	private class ConnectThread extends Thread
	{
		private Socket mSocket;

		public ConnectThread()
		{
		}

		public void run()
		{
			try
			{
				mSocket = new Socket(BasePreferenceUtil.instance().getString(PC_ADDRESS, MAIN_IP), MAIN_PORT);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				// A Toast needs a thread with a looper, so it is posted to the main one.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(ContextUtil.CONTEXT, "서버 연결 실패!", Toast.LENGTH_SHORT).show();
					}
				}, 0);
				return;
			}
			if (mSocket.isConnected())
			{
				onConnected(mSocket);
			}
		}
	}

	/**
	 * Owns the connected socket. Its run loop reads packets, while sendData and close are also
	 * called from other threads.
	 */
	private class ConnectedThread extends Thread
	{
		private Socket mSocket;

		public ConnectedThread(Socket socket)
		{
			mSocket = socket;
			
		}

		public void run()
		{
			DataInputStream dis = null;
			
			
				try
				{
					dis = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

				while (dis != null)
				{
					try
					{
						// One packet is read whole, by its length. Layout: bytes 0-1 total length
						// (of the bytes after them), 2-3 protocol, 4 data length, data from offset 6.
						byte[] headerBytes = new byte[1024];
						// Only two bytes are asked for, and read may return one; readFully below
						// fetches the rest. A result of -1 means the server closed the stream.
						int readSize = dis.read(headerBytes, 0, 2);
						
						if(D) Log.d(TAG, "response size : " + readSize);
						
						if(readSize == -1) {
							dis.close();
							dis=null;
							close();
							
							break;
						}
						
						dis.readFully(headerBytes, readSize, 2 - readSize);
						// The total length is little-endian: bytes 05 00 give 5, and readFully
						// then fills offsets 2 to 6.
						short length_n = (short) (((headerBytes[1] & 0xFF) << 8) + (headerBytes[0] & 0xFF));
						dis.readFully(headerBytes, 2, length_n);
						// Protocol bytes 08 00 give 0x0008. Of the two data-length bytes, only
						// byte 4 is used.
						short protocol_n = (short) ((headerBytes[3] << 8) | headerBytes[2]);
						short data_length_n = (short) (headerBytes[4] & 0xFF);
						
						if(D) Log.d(TAG, "protocol : " + protocol_n);
						
						
						switch(protocol_n) {
						case Protocol.CHAR_MSG_ACK:							
							break;
							
						case 0:
							sendData(0, "0");
							break;
							
						case Protocol.USER_MATCHING_ACK:
							// The text is decoded with the platform charset and must equal
							// "Successed" exactly; anything else, an empty reply included, counts
							// as a failed match.
							String result = new String(headerBytes, 6, data_length_n);
							if(result.equals("Successed")) {
								setStatus(ContextUtil.SERVER_MATCHED);
							} else {
								setStatus(ContextUtil.SERVER_MATCHED_FAIL);
							}
							break;
							
						case Protocol.ALIVE_REQ:
							// Inside this class, sendData resolves to ConnectedThread's own
							// method, so the reply is written from the reader thread.
							sendData(Protocol.ALIVE_ACK, "1");
							break;
						case Protocol.LOST_CONNECTION: 
							setStatus(ContextUtil.SERVER_LOST_MATCH);
							break;
							
						case Protocol.B2_DISCONNECT_ACK:
							setStatus(ContextUtil.SERVER_LOST_MATCH);
							break;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						try
						{
							dis.close();
							if(D) Log.d(TAG, "dis is closed!");
							close();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
						break;
					}
					
				}
			
		}

		/**
		 * If the stream cannot be opened or a write fails, the socket is closed and SERVER_LOST is
		 * posted.
		 */
		public void sendData(int protocol, String data) {
			// a local copy, as the reader thread may null mSocket meanwhile
			Socket socket = mSocket;
			if(socket == null || socket.isConnected() == false) {
				return;
			}
		
			DataOutputStream dos = null;
			try
			{
				dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if(D) Log.d(TAG, "-----------------------------------------------------------------------");
				if(D) Log.d(TAG, "DataOutputStream create fail : " + e.getMessage());
				
				close();
				return;
			}
			
			int length = data.getBytes().length;
			length += 4;
			
			// Shifting left by 8 and writing a big-endian short puts the low byte first, which
			// matches the reader's little-endian decoding for values below 256. For data "1" the
			// length is 5, written as 05 00, so ALIVE_ACK goes out as 05 00 08 00 01 00 followed
			// by the byte of "1".
			length <<= 8;
			try
			{
				dos.writeShort(length); // length
				dos.writeShort(protocol << 8); // protocol
				dos.writeShort(data.getBytes().length << 8); // data length
				dos.write(data.getBytes()); // real data
				dos.flush();
			}

			catch (IOException e)
			{
				e.printStackTrace();
				if(D) Log.d(TAG, "error =====> " + e.getMessage());
				close();
			}
		}

		public boolean isConnected() {
			if(mSocket == null) {
				return false;
			}
			return mSocket.isConnected();
		}
		
		/**
		 * Every call posts SERVER_LOST, even when the socket was already closed and nulled.
		 */
		public void close()
		{
			if(mSocket != null) {
				try
				{
					mSocket.close();
					mSocket = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			setStatus(ContextUtil.SERVER_LOST);
			ContextUtil.isPCMatched = false;
		}

	}

	
}
