package stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.eltarix.bookchecker.b2client.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Bluetooth SPP devices, the B2 scanner and the 1339 reader (devices, not rebuilt).
 * Installed as a Robolectric shadow of BluetoothDevice, it plays the remote end of the RFCOMM
 * socket that BluetoothSPPService opens, speaking the bytes that service expects (the PACK_*
 * arrays in MainActivity, lines ended by CR LF). Each header goes out on its own, as a device's
 * would: a write waits until the app has read what was sent before.
 */
@Implements(BluetoothDevice.class)
public class SppDevice extends ShadowBluetoothDevice {

    private static final Map<String, Remote> REMOTES = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    /** A B2 scanner at this address, holding storedCount barcodes. */
    public static Remote b2(String address, String name, int storedCount) {
        return register(address, new Remote(name, storedCount, null));
    }

    /** A 1339 reader at this address, holding these records. */
    public static Remote reader1339(String address, String name, List<String> records) {
        return register(address, new Remote(name, records.size(), records));
    }

    public static void clear() {
        REMOTES.clear();
    }

    private static Remote register(String address, Remote remote) {
        REMOTES.put(address, remote);
        return remote;
    }

    @Implementation
    protected String getName() {
        Remote remote = REMOTES.get(realDevice.getAddress());
        return remote != null ? remote.name : super.getName();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket =
                reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
        Remote remote = REMOTES.get(realDevice.getAddress());
        if (remote != null) {
            remote.attach(socket);
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
    }

    /** The device itself: what it holds and its side of the socket. */
    public static class Remote {
        final String name;
        private final int count;
        private final List<String> records;
        private volatile BluetoothSocket socket;
        private volatile OutputStream toApp;
        private volatile boolean handshakeDone;
        private volatile int dropAfter = -1;

        Remote(String name, int count, List<String> records) {
            this.name = name;
            this.count = count;
            this.records = records;
        }

        void attach(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            handshakeDone = false;
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            toApp = shadow.getInputStreamFeeder();
            final InputStream fromApp = shadow.getOutputStreamSink();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] request = new byte[3];
                        // ends once the app has closed the link it opened, or opened another
                        while (Remote.this.socket == socket && (!handshakeDone || socket.isConnected())) {
                            // polled: the app writes without flushing, which a blocking read sees late
                            if (fromApp.available() < request.length) {
                                Thread.sleep(5);
                                continue;
                            }
                            fromApp.read(request);
                            answer(request);
                        }
                    } catch (IOException | InterruptedException e) {
                        // the app closed its side
                    }
                }
            }, "SppDevice " + name);
            thread.setDaemon(true);
            thread.start();
        }

        /** True once the device has answered the app's connection request and the app took the answer. */
        public boolean handshakeDone() throws IOException {
            return handshakeDone && socket.getInputStream().available() == 0;
        }

        private void answer(byte[] request) throws IOException, InterruptedException {
            if (Arrays.equals(request, MainActivity.PACK_CONNECTION_REQUEST)) {
                if (records == null) {
                    send(withCount(MainActivity.PACK_SEND_TOTAL_ACCEPT));
                } else {
                    send(MainActivity.PACK_CONNECTION_ACCEPT);
                }
                handshakeDone = true;
            } else if (Arrays.equals(request, MainActivity.PACK_SEND_DATA_REQUEST) && records != null) {
                send(withCount(MainActivity.PACK_SEND_DATA_ACCEPT));
                int sent = 0;
                for (String record : records) {
                    if (sent++ == dropAfter) {
                        dropAfter = -1;
                        toApp.close();
                        return;
                    }
                    send((record + "\r\n").getBytes());
                }
            }
        }

        private byte[] withCount(byte[] header) {
            return ByteBuffer.allocate(header.length + 4).put(header).putInt(count).array();
        }

        /** The next transfer ends after this many records: the device drops the link. */
        public void dropNextTransferAfter(int records) {
            dropAfter = records;
        }

        /** A barcode scanned on the B2, once it has answered the app's request: a line ended by CR LF. */
        public void scan(String barcode) throws IOException, InterruptedException {
            scanInPieces(barcode + "\r\n");
        }

        /** Scanned bytes that reach the app in these pieces, each read by itself, as a slow link hands them on. */
        public void scanInPieces(String... pieces) throws IOException, InterruptedException {
            for (int i = 0; i < 500 && !handshakeDone; i++) {
                Thread.sleep(10);
            }
            for (String piece : pieces) {
                send(piece.getBytes());
            }
        }

        /** Sends once the app has read what was sent before; a device whose link was closed sends nothing. */
        private synchronized void send(byte[] bytes) throws IOException, InterruptedException {
            if (!socket.isConnected()) {
                return;
            }
            InputStream appSide = socket.getInputStream();
            for (int i = 0; i < 500 && appSide.available() > 0; i++) {
                Thread.sleep(10);
            }
            toApp.write(bytes);
            toApp.flush();
        }
    }
}
