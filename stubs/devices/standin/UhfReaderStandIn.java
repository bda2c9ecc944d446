/*
 * Stand-in for a UHF RFID reader on TCP (a device, not rebuilt). It listens on this machine's
 * loopback and speaks the reader's binary frames, [0xA0][Len][Addr][Cmd][Data...][Check] with Len
 * counting the bytes after itself and Check the two's complement of the sum before it:
 *   a power command (0x76 or 0x66) gets the result code 0x10;
 *   an inventory command (0x89) gets one tag frame per EPC given (FreqAnt, PC, EPC, RSSI), then a
 *   summary frame (antenna, read rate, total reads).
 * Arguments: port=PORT (0 takes a free one, printed) epcs=HEX,HEX,... rssi=DBM_MAGNITUDE.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UhfReaderStandIn {
    private final ServerSocket server;
    private volatile Socket client;
    private final String[] epcs;
    private final int rssi;
    public final int port;
    /** The last power (dBm) a power command set, or -1. */
    public volatile int power = -1;

    public UhfReaderStandIn(String... args) throws IOException {
        int port = 0, rssi = 60;
        String epcList = "";
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("port=")) port = Integer.parseInt(value);
            if (arg.startsWith("epcs=")) epcList = value;
            if (arg.startsWith("rssi=")) rssi = Integer.parseInt(value);
        }
        epcs = epcList.isEmpty() ? new String[0] : epcList.split(",");
        this.rssi = rssi;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.port = server.getLocalPort();
        Thread thread = new Thread(this::serve, "uhf reader stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                int head;
                while ((head = in.read()) != -1) {
                    if (head != 0xA0) continue;
                    int len = in.read();
                    byte[] rest = in.readNBytes(len);
                    if (rest.length < len) break;
                    int addr = rest[0] & 0xFF, cmd = rest[1] & 0xFF;
                    if (cmd == 0x76 || cmd == 0x66) {
                        power = rest[2] & 0xFF;
                        out.write(frame(addr, cmd, 0x10));
                    }
                    if (cmd == 0x89) {
                        for (String epc : epcs) {
                            int words = epc.length() / 4;
                            int[] data = new int[epc.length() / 2 + 4];
                            data[1] = (words << 11) >> 8;
                            for (int i = 0; i < epc.length() / 2; i++) {
                                data[3 + i] = Integer.parseInt(epc.substring(i * 2, i * 2 + 2), 16);
                            }
                            data[data.length - 1] = rssi;
                            out.write(frame(addr, cmd, data));
                        }
                        out.write(frame(addr, cmd, 0, 0, epcs.length, 0, 0, 0, epcs.length));
                    }
                    out.flush();
                }
            } catch (IOException gone) {
                // The reader was stopped or the client went away.
            }
        }
    }

    static byte[] frame(int addr, int cmd, int... data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0xA0);
        bytes.write(data.length + 3);
        bytes.write(addr);
        bytes.write(cmd);
        for (int b : data) bytes.write(b);
        int sum = 0;
        for (byte b : bytes.toByteArray()) sum += b;
        bytes.write(-sum);
        return bytes.toByteArray();
    }

    public void stop() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) socket.close();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("port=" + new UhfReaderStandIn(args).port);
        Thread.currentThread().join();
    }
}
