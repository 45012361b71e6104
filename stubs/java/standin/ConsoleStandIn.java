// Stand-in for game consoles on the local network (a device, not rebuilt): answers the discovery
// query on UDP as each console given, takes sign-in requests on each console's TCP request port
// and records the WAKEUP datagrams it receives. Everything listens on loopback.
//
//   java -cp target/classes standin.ConsoleStandIn [--port 9870] [--pin 12345678] [--passcode 1234]
//        NAME,HOST-ID,running|rest,APP-NAME,TITLE-ID,REQUEST-PORT ...
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleStandIn {
    static final int ID_CS_LOGIN = 0x1e;
    static final int ID_SC_LOGIN_RESULT = 0x1f;

    public static class Console {
        final String name, hostId, appName, titleId;
        final boolean running;
        int requestPort;

        public Console(String spec) {
            String[] f = spec.split(",", -1);
            name = f[0];
            hostId = f[1];
            running = "running".equals(f[2]);
            appName = f[3];
            titleId = f[4];
            requestPort = Integer.parseInt(f[5]);
        }

        String answer() {
            return (running ? "HTTP/1.1 200 Ok\n" : "HTTP/1.1 620 Server Standby\n")
                    + "host-id:" + hostId + "\nhost-type:PS4\nhost-name:" + name
                    + "\nhost-request-port:" + requestPort + "\nsystem-version:07020001"
                    + (running ? "\nrunning-app-name:" + appName + "\nrunning-app-titleid:" + titleId : "")
                    + "\ndevice-discovery-protocol-version:00020020\n";
        }
    }

    private final DatagramSocket udp;
    private final List<Console> consoles;
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Socket> sessions = new CopyOnWriteArrayList<Socket>();
    private final String pin;
    private final String passcode;
    private volatile boolean registered = false;
    /** How many discovery queries arrived. */
    public final java.util.concurrent.atomic.AtomicInteger queries = new java.util.concurrent.atomic.AtomicInteger();
    /** The WAKEUP datagrams received, as text. */
    public final List<String> wakeups = new CopyOnWriteArrayList<String>();
    /** The sign-in requests received: PIN, passcode and credential. */
    public final List<String[]> logins = new CopyOnWriteArrayList<String[]>();

    public ConsoleStandIn(int port, String pin, String passcode, List<Console> consoles) throws IOException {
        this.udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.pin = pin;
        this.passcode = passcode;
        this.consoles = consoles;
        for (final Console console : consoles) {
            final ServerSocket server = new ServerSocket(console.requestPort, 5, InetAddress.getLoopbackAddress());
            servers.add(server);
            console.requestPort = server.getLocalPort();
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        sessions.add(socket);
                        daemon(() -> serve(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        daemon(this::answerDiscovery);
    }

    public int getRequestPort(int console) {
        return consoles.get(console).requestPort;
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("WAKEUP")) {
                    wakeups.add(text);
                    System.out.println("WAKEUP received: " + text.replace('\n', ' '));
                } else if (text.startsWith("SRCH * HTTP/1.1")) {
                    queries.incrementAndGet();
                    for (Console console : consoles) {
                        byte[] answer = console.answer().getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getInt(0);
                byte[] body = new byte[length - 8];
                in.readFully(body);
                if (h.getInt(4) != ID_CS_LOGIN || body.length < 12) {
                    continue;
                }
                String gotPin = new String(body, 0, 8, StandardCharsets.UTF_8).replace("\0", "");
                String gotPasscode = new String(body, 8, 4, StandardCharsets.UTF_8).replace("\0", "");
                String credential = new String(body, 12, body.length - 12, StandardCharsets.UTF_8);
                logins.add(new String[] { gotPin, gotPasscode, credential });
                // A PIN registers the client; a passcode, when one is set, is asked for next.
                int result;
                if (!gotPin.isEmpty()) {
                    registered = registered || pin.equals(gotPin);
                    result = !pin.equals(gotPin) ? 23 : passcode != null ? 22 : 0;
                } else if (!registered) {
                    result = 23;
                } else {
                    result = passcode != null && !passcode.equals(gotPasscode) ? 24 : 0;
                }
                ByteBuffer answer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                answer.putInt(16).putInt(ID_SC_LOGIN_RESULT).putInt(result).putInt(result == 0 ? 1 : 0);
                out.write(answer.array());
                out.flush();
            }
        } catch (IOException e) {
            sessions.remove(socket);
        }
    }

    /** Closes every open sign-in session, as a console that stops answering. */
    public void dropSessions() throws IOException {
        for (Socket socket : sessions) {
            socket.close();
        }
    }

    public void close() throws IOException {
        udp.close();
        for (ServerSocket server : servers) {
            server.close();
        }
        dropSessions();
    }

    public static void main(String[] args) throws Exception {
        int port = 9870;
        String pin = "12345678";
        String passcode = null;
        List<Console> consoles = new ArrayList<Console>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--pin": pin = args[++i]; break;
            case "--passcode": passcode = args[++i]; break;
            default: consoles.add(new Console(args[i]));
            }
        }
        ConsoleStandIn standIn = new ConsoleStandIn(port, pin, passcode, consoles);
        System.out.println("Console stand-in answering on 127.0.0.1:" + standIn.getPort() + " as " + consoles.size() + " console(s)");
        Thread.currentThread().join();
    }
}
