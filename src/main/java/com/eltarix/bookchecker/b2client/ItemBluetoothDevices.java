/*
 * One Bluetooth device entry; the constructor sets fixed default texts and empty name and address.
 */
package com.eltarix.bookchecker.b2client;

public class ItemBluetoothDevices {
    public String prdName;  //B2
    public String btName;
    public String MACAddr;  //00:00:00:00:00:00

    public String connState;

    public ItemBluetoothDevices()
    {
        prdName = "북체커 B2";
        btName = "";
        MACAddr = "";
        connState = "연결안됨";
    }
}
