/*
 * Stores and reads back four strings through BasePreferenceUtil's static put and get: the address
 * and name of the device last requested, and of the device last connected. Each pair of methods
 * shares one private key, so a put replaces the earlier value under that key and the matching
 * getter returns it.
 */
package com.eltarix.bookchecker.b2client.SocketService;

public class PreferenceUtil extends BasePreferenceUtil {
	
	/**
	 * The request keys and the connect keys are kept apart, so recording a newly requested device
	 * leaves the last connected one in place.
	 */
	private static final String LAST_REQUEST_DEVICE_ADDRESS = "LAST_REQUEST_DEVICE_ADDRESS";
	private static final String LAST_CONNECT_DEVICE_ADDRESS = "LAST_CONNECT_DEVICE_ADDRESS";
    private static final String LAST_REQUEST_DEVICE_NAME = "LAST_REQUEST_DEVICE_NAME";
    private static final String LAST_CONNECT_DEVICE_NAME = "LAST_CONNECT_DEVICE_NAME";	

    public static void putLastRequestDeviceAddress(String lastDeviceAddr) {
        put(LAST_REQUEST_DEVICE_ADDRESS, lastDeviceAddr);
    }

    public static String lastRequestDeviceAddress() {
        return get(LAST_REQUEST_DEVICE_ADDRESS);
    }

    public static void putLastConnectedDeviceAddress(String lastDeviceAddr) {
        put(LAST_CONNECT_DEVICE_ADDRESS, lastDeviceAddr);
    }

    public static String lastConnectedDeviceAddress() {
        return get(LAST_CONNECT_DEVICE_ADDRESS);
    }
    
    public static void putLastRequestDeviceName(String lastDeviceName) {
        put(LAST_REQUEST_DEVICE_NAME, lastDeviceName);
    }

    public static String lastRequestDeviceName() {
        return get(LAST_REQUEST_DEVICE_NAME);
    }

    public static void putLastConnectedDeviceName(String lastDeviceName) {
        put(LAST_CONNECT_DEVICE_NAME, lastDeviceName);
    }

    public static String lastConnectedDeviceName() {
        return get(LAST_CONNECT_DEVICE_NAME);
    }
}
