/*
 * Message type codes for the TCP link to the PC server; each one is the protocol field of a packet
 * that TCPIPSocketService reads or writes.
 */
package com.eltarix.bookchecker.b2client.SocketService;

public class Protocol {
	/**
	 * Up to B2_DISCONNECT, each request takes an odd code and its acknowledgement the next even
	 * one.
	 */
	public final static short CHAR_MSG_REQ = 0x0001;
    public final static short CHAR_MSG_ACK = 0x0002;
    
    public final static short RANDOM_NUM_REQ = 0x0003;
    public final static short RANDOM_NUM_ACK = 0x0004;
    
    public final static short USER_MATCHING_REQ = 0x0005;
    public final static short USER_MATCHING_ACK = 0x0006;
    
    public final static short ALIVE_REQ = 0x0007;
    public final static short ALIVE_ACK = 0x0008;
    
    public final static short LOGIN_REQ = 0x0009;
    public final static short LOGIN_ACK = 0x000a;
    
    public final static short B2_REGIST_REQ = 0x000b;
    public final static short B2_REGIST_ACK = 0x000c;
    
    public final static short B2_CONNECT_REQ = 0x000d;    
    public final static short B2_CONNECT_ACK = 0x000e;
    
    public final static short B2_DISCONNECT_REQ = 0x000f;
    public final static short B2_DISCONNECT_ACK = 0x0010;
    
    /**
     * This code has no matching request; the reader maps it to SERVER_LOST_MATCH, as it does
     * B2_DISCONNECT_ACK.
     */
    public final static short LOST_CONNECTION = 0x0011;
    
    public final static short VERSION_CHECK_REQ = 0x0012;
    public final static short VERSION_CHECK_ACK = 0x0013;
    
    public final static short NOTICE_REQ = 0x0014;
    public final static short NOTICE_ACK = 0x0015;
}
