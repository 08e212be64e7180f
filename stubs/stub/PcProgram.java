package stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the PC program that the app forwards barcodes to (not to be had here): a small TCP
 * server on loopback, port 7979 unless told otherwise, speaking the app's packets (2-byte length,
 * 2-byte protocol, 1-byte data length and a 0 byte, then the data, numbers low byte first). At
 * start it makes a random matching key and prints it, as the PC shows it as a QR code.
 *
 * Run by itself: java stubs/stub/PcProgram.java [port]; then type alive, lost or quit.
 */
public class PcProgram implements Closeable {
    static final int CHAR_MSG_REQ = 0x01;
    static final int USER_MATCHING_REQ = 0x05;
    static final int USER_MATCHING_ACK = 0x06;
    static final int ALIVE_REQ = 0x07;
    static final int B2_REGIST_REQ = 0x0b;
    static final int B2_DISCONNECT_REQ = 0x0f;
    static final int B2_DISCONNECT_ACK = 0x10;
    static final int LOST_CONNECTION = 0x11;

    public final String key = String.format("%08d", new SecureRandom().nextInt(100000000));
    public final List<String> deviceNames = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> barcodes = Collections.synchronizedList(new ArrayList<String>());
    public final List<Integer> protocols = Collections.synchronizedList(new ArrayList<Integer>());
    private final ServerSocket server;
    private volatile Socket client;

    public PcProgram(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptClients, "PcProgram");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket socket = server.accept();
                client = socket;
                System.out.println("app connected");
                serve(socket);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[6];
            while (true) {
                in.readFully(header);
                byte[] data = new byte[header[4] & 0xFF];
                in.readFully(data);
                receive(header[2] & 0xFF, new String(data, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.out.println("app disconnected");
        }
    }

    private void receive(int protocol, String data) throws IOException {
        System.out.println("received " + protocol + ": " + data);
        protocols.add(protocol);
        switch (protocol) {
            case USER_MATCHING_REQ:
                send(USER_MATCHING_ACK, key.equals(data) ? "Successed" : "Failed");
                break;
            case B2_REGIST_REQ:
                deviceNames.add(data);
                break;
            case CHAR_MSG_REQ:
                barcodes.add(data);
                break;
            case B2_DISCONNECT_REQ:
                send(B2_DISCONNECT_ACK, data);
                break;
            default:
                break;
        }
    }

    /** Sends one packet to the connected app in a single write. */
    public synchronized void send(int protocol, String data) throws IOException {
        write(packet(protocol, data));
    }

    /** Two packets without data in a single write, which the app may take in one read. */
    public synchronized void sendTogether(int first, int second) throws IOException {
        byte[] one = packet(first, ""), two = packet(second, "");
        byte[] both = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        write(both);
    }

    private static byte[] packet(int protocol, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[6 + bytes.length];
        int length = bytes.length + 4;
        packet[0] = (byte) length;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) protocol;
        packet[3] = (byte) (protocol >> 8);
        packet[4] = (byte) bytes.length;
        System.arraycopy(bytes, 0, packet, 6, bytes.length);
        return packet;
    }

    private void write(byte[] bytes) throws IOException {
        if (client == null) {
            System.out.println("no app connected");
            return;
        }
        OutputStream out = client.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    public static void main(String[] args) throws IOException {
        PcProgram pc = new PcProgram(args.length > 0 ? Integer.parseInt(args[0]) : 7979);
        System.out.println("matching key (the QR code): " + pc.key);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().equals("alive")) {
                pc.send(ALIVE_REQ, "");
            } else if (line.trim().equals("lost")) {
                pc.send(LOST_CONNECTION, "");
            }
        }
        pc.close();
    }
}
