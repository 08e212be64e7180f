package com.eltarix.bookchecker.b2client.SocketService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Only logs the Wi-Fi and active network states. It never touches the socket service.
 */
public class appNetwork extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Counted before the action check, so every broadcast is counted, not only connectivity
        // changes.
        ContextUtil.count++;

        /** 네트워크 연결 상태에 대한 브로드캐스트 액션값인지 검사한다.*/
        if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
            
                try {
                    /** 커넥티비티 매니저를 통해 단말기의 여러 네트워크 상태를 얻어올 수 있다. */
                    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    
                    /** 현재 활성화되어진 네트워크에 대해 NetworkInfo 객체로 얻어온다.*/
                    NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
                    
                    /** 와이파이셋팅 상태에 대한 NetworkInfo 객체를 얻어온다.*/
                    NetworkInfo _wifi_network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    
                    // _wifi_network : 와파상태 .. , activeNetInfo : 액티브 상태
                    if(_wifi_network != null){
                        Log.i("ULNetworkReceiver", "_wifi_network.getState() : " + _wifi_network.getState() + "("+ContextUtil.count+")");                      
                    }
                    // getActiveNetworkInfo returns null when no network is connected.
                    if(activeNetInfo != null){
                        Log.i("ULNetworkReceiver", "activeNetInfo.getState() : " + activeNetInfo.getState() + "("+ContextUtil.count+")");
                    }                   
                }catch (Exception e) {
                    Log.i("ULNetworkReceiver", e.getMessage());
                }
            }               
    }

}
