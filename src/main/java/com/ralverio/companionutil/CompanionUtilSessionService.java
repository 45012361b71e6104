/*
 * Runs console discovery and the console sign-in session inside a bound service. discover sends a
 * text search query by UDP to the configured address and port and collects the consoles that
 * answer during a 1.5 s round. A list thread repeats such rounds and reports added, changed and
 * removed consoles. A login thread connects by TCP to the console stored with setServerData, sends
 * a little-endian sign-in packet built from the stored PIN, passcode and access token, and reports
 * each login result. Every report goes through notifyCallbacks on the thread that produced it.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's session service: finds consoles with the console's text protocol over UDP and
 * keeps the sign-in session to the chosen console over TCP.
 */
public class CompanionUtilSessionService extends Service {
    private static final String TAG = CompanionUtilSessionService.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Command numbers understood by serviceCommand; any other number is ignored and gives null.
     */
    static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
    static final int SERVICE_COMMAND_LOGIN = 20;
    static final int SERVICE_COMMAND_START_DISCOVERY = 21;
    static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;

    /**
     * Report numbers passed to onResultReady: 0 carries a CompanionUtilPacketLoginResult, 8
     * carries null, and 9, 10 and 11 carry the affected CompanionUtilServerData.
     */
    static final int CALLBACK_LOGIN_RESULT = 0;
    static final int CALLBACK_SOCKET_CLOSED = 8;
    static final int CALLBACK_SERVER_ADDED = 9;
    static final int CALLBACK_SERVER_REMOVED = 10;
    static final int CALLBACK_SERVER_CHANGED = 11;

    /** Packet IDs of the console session, framed as little-endian length and ID. */
    static final int ID_CS_LOGIN = 0x1e;
    static final int ID_SC_LOGIN_RESULT = 0x1f;

    private static final String SEARCH_QUERY =
            "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00020020\n";
    /**
     * With a 1500 ms round and a 500 ms interval, the query goes out up to three times per round,
     * at about 0, 500 and 1000 ms, so a lost datagram gets resent.
     */
    private static final int ROUND_MILLIS = 1500;
    private static final int QUERY_INTERVAL_MILLIS = 500;
    /** A listed console that misses this many rounds in a row is reported removed. */
    private static final int MISSED_ROUNDS_LIMIT = 2;

    /**
     * A copy-on-write list lets the worker threads iterate while callers register and unregister;
     * each iteration sees a fixed snapshot.
     */
    private final CopyOnWriteArrayList<ICompanionUtilSessionServiceCallback> mCallbacks =
            new CopyOnWriteArrayList<ICompanionUtilSessionServiceCallback>();
    private final SessionServiceBinder mBinder = new SessionServiceBinder();

    /** The console chosen on the list screen; kept across service instances. */
    private static volatile CompanionUtilServerData sServerData;
    /**
     * At most one list thread and one login thread exist, and both fields change only inside
     * synchronized methods.
     */
    private ListDiscoveryThread mListDiscovery;
    private LoginThread mLogin;

    public class SessionServiceBinder extends Binder {
        public ICompanionUtilSessionService getService() {
            // Hands out the in-process interface object directly, with no marshalling, so every
            // caller gets the same object.
            return mService;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both worker threads so that neither outlives the service.
        stopListDiscovery();
        closeSession();
    }

    private final ICompanionUtilSessionService mService = new ICompanionUtilSessionService() {
        @Override
        public void registerCallback(ICompanionUtilSessionServiceCallback callback) {
            // addIfAbsent keeps each callback in the list once, so a second registration does not
            // double its reports.
            mCallbacks.addIfAbsent(callback);
        }

        @Override
        public void unregisterCallback(ICompanionUtilSessionServiceCallback callback) {
            mCallbacks.remove(callback);
            // The list screen is the one that receives the list reports: none go on without it.
            if (callback instanceof CompanionUtilDiscoveryActivity) stopListDiscovery();
        }

        @Override
        public String[] serviceCommand(int command, Object param) {
            CompanionUtilLogUtil.d(TAG, "serviceCommand[" + command + "]");
            switch (command) {
            case SERVICE_COMMAND_FORCE_CLOSE:
                closeSession();
                return null;
            case SERVICE_COMMAND_LOGIN:
                startLogin();
                return null;
            case SERVICE_COMMAND_START_DISCOVERY:
                // Returns {"true"} when a list thread is running or was just started, and
                // {"false"} when there is no network.
                return new String[] { String.valueOf(startListDiscovery()) };
            case SERVICE_COMMAND_STOP_DISCOVERY:
                stopListDiscovery();
                return null;
            default:
                return null;
            }
        }

        @Override
        public CompanionUtilServerData getServerData() {
            return sServerData;
        }

        @Override
        public void setServerData(CompanionUtilServerData serverData) {
            sServerData = serverData;
        }
    };

    private void notifyCallbacks(int command, Object result) {
        for (ICompanionUtilSessionServiceCallback callback : mCallbacks) {
            // Callbacks run on the reporting thread, not the main thread, and a callback that
            // throws stops the reports to the callbacks after it.
            callback.onResultReady(command, result);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Discovery
    // ---------------------------------------------------------------------------------------

    /**
     * Runs one discovery round: sends the search query a few times and collects every console
     * that answers before the round ends. Blocks for the length of the round.
     *
     * @param titleIds titles whose running console is marked connectable, or null
     */
    static Map<String, CompanionUtilServerData> discover(List<String> titleIds) throws IOException {
        Map<String, CompanionUtilServerData> found = new HashMap<String, CompanionUtilServerData>();
        DatagramSocket socket = new DatagramSocket();
        try {
            // Broadcast must be enabled to send to the default address 255.255.255.255. The
            // finally block closes the socket even when sending fails.
            socket.setBroadcast(true);
            byte[] query = SEARCH_QUERY.getBytes(UTF8);
            InetAddress address = InetAddress.getByName(CompanionUtilNpConfig.getDiscoveryAddress());
            int port = CompanionUtilNpConfig.getDiscoveryPort();
            long end = System.currentTimeMillis() + ROUND_MILLIS;
            long nextQuery = 0;
            byte[] buffer = new byte[2048];
            long now;
            // The interrupt flag is checked only between receives, so a stop takes effect within
            // one wait of at most 500 ms; discover then returns what it has found so far.
            while ((now = System.currentTimeMillis()) < end && !Thread.currentThread().isInterrupted()) {
                if (now >= nextQuery) {
                    socket.send(new DatagramPacket(query, query.length, address, port));
                    nextQuery = now + QUERY_INTERVAL_MILLIS;
                }
                // The wait lasts until the next query or the round's end, whichever comes first,
                // and is never below 1 ms, because a timeout of 0 would block without limit.
                socket.setSoTimeout((int) Math.max(1, Math.min(nextQuery, end) - now));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout only means no answer came in this slice; the loop re-checks the
                    // time and may send the query again.
                    continue;
                }
                // The buffer is reused, so the answer becomes a string before the next receive;
                // the sender's address becomes the console's address.
                CompanionUtilServerData data = parseAnswer(new String(answer.getData(), 0,
                        answer.getLength(), UTF8), answer.getAddress().getHostAddress(), titleIds);
                if (data != null) {
                    // Keyed by console id, so a console that answers several queries appears once,
                    // with its latest answer.
                    found.put(data.getGuid(), data);
                }
            }
        } finally {
            socket.close();
        }
        return found;
    }

    /**
     * Reads a console's answer. "HTTP/1.1 200 Ok" is a running console, "HTTP/1.1 620 Server
     * Standby" one at rest; anything else, or an answer without id and name, gives null.
     */
    static CompanionUtilServerData parseAnswer(String text, String address, List<String> titleIds) {
        // Lines may end in LF or CRLF, and the first line holds the status.
        String[] lines = text.split("\r?\n");
        int status;
        if (lines[0].startsWith("HTTP/1.1 200")) {
            status = 1;
        } else if (lines[0].startsWith("HTTP/1.1 620")) {
            status = 2;
        } else {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            // Splits at the first colon only, so values that contain colons stay whole; lines with
            // no key before a colon are skipped.
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                fields.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        int port;
        try {
            // A missing or non-numeric port makes parseInt throw NumberFormatException,
            // parseInt(null) included, and the answer is dropped.
            port = Integer.parseInt(fields.get("host-request-port"));
        } catch (NumberFormatException e) {
            return null;
        }
        CompanionUtilServerData data = new CompanionUtilServerData(fields.get("host-id"),
                fields.get("host-name"), address, port, status);
        if (!data.isValid()) {
            return null;
        }
        data.setRunningAppName(fields.get("running-app-name"));
        data.setSystemVersion(fields.get("system-version"));
        String titleId = fields.get("running-app-titleid");
        // Only a running title id that appears in the caller's list marks the console connectable.
        // With a null list, as in list discovery, no console is marked.
        if (titleId != null && titleIds != null && titleIds.contains(titleId)) {
            data.setConnectableGameNpTitleId(titleId);
        }
        return data;
    }

    private synchronized boolean startListDiscovery() {
        // Without a network no thread starts and the command reports false.
        if (!CompanionUtilManager.isNetworkConnected(this)) {
            return false;
        }
        // A running thread is kept, so repeated start commands still leave a single thread.
        if (mListDiscovery == null) {
            mListDiscovery = new ListDiscoveryThread();
            mListDiscovery.start();
        }
        return true;
    }

    private synchronized void stopListDiscovery() {
        if (mListDiscovery != null) {
            // The thread notices the interrupt after its current round and leaves without
            // reporting that round.
            mListDiscovery.interrupt();
            mListDiscovery = null;
        }
    }

    /**
     * Repeats discovery rounds while the list screen is open and reports each console as it
     * appears (9), changes (11) or stops answering (10).
     */
    private class ListDiscoveryThread extends Thread {
        /**
         * Both maps are used only by this thread: mListed holds the consoles reported so far, and
         * mMissed holds how many rounds in a row each has been absent.
         */
        private final Map<String, CompanionUtilServerData> mListed = new HashMap<String, CompanionUtilServerData>();
        private final Map<String, Integer> mMissed = new HashMap<String, Integer>();

        @Override
        public void run() {
            while (!isInterrupted()) {
                Map<String, CompanionUtilServerData> found;
                try {
                    found = discover(null);
                } catch (IOException e) {
                    CompanionUtilLogUtil.w(TAG, "discovery failed: " + e.getMessage());
                    return;
                }
                if (isInterrupted()) {
                    return;
                }
                for (CompanionUtilServerData data : found.values()) {
                    CompanionUtilServerData old = mListed.get(data.getGuid());
                    // Any answer resets the console's miss count.
                    mMissed.remove(data.getGuid());
                    if (old == null) {
                        mListed.put(data.getGuid(), data);
                        notifyCallbacks(CALLBACK_SERVER_ADDED, data);
                    } else if (old.getStatus() != data.getStatus()
                            || !String.valueOf(old.getRunningAppName()).equals(String.valueOf(data.getRunningAppName()))) {
                        // Only a change of status or running app is reported, and String.valueOf
                        // lets null names compare without a null check. The listed object is
                        // updated in place and reported, so holders of it see the new values.
                        old.setStatus(data.getStatus());
                        old.setRunningAppName(data.getRunningAppName());
                        old.setSystemVersion(data.getSystemVersion());
                        notifyCallbacks(CALLBACK_SERVER_CHANGED, old);
                    }
                }
                // Iterates over a copy so entries can be removed from mListed inside the loop.
                for (CompanionUtilServerData old : mListed.values().toArray(new CompanionUtilServerData[0])) {
                    if (!found.containsKey(old.getGuid())) {
                        Integer missed = mMissed.get(old.getGuid());
                        int count = missed == null ? 1 : missed + 1;
                        // For example, absent in one round gives a count of 1 and the console
                        // stays. Absent again in the next round gives 2, which reaches the limit,
                        // so the console is reported removed.
                        if (count >= MISSED_ROUNDS_LIMIT) {
                            mListed.remove(old.getGuid());
                            mMissed.remove(old.getGuid());
                            notifyCallbacks(CALLBACK_SERVER_REMOVED, old);
                        } else {
                            mMissed.put(old.getGuid(), count);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in session
    // ---------------------------------------------------------------------------------------

    private synchronized void startLogin() {
        // Any running session is closed first, so at most one sign-in connection exists at a time.
        closeSession();
        CompanionUtilServerData server = sServerData;
        if (server == null) {
            // Without a chosen console, callers get report 8 at once, on the calling thread.
            notifyCallbacks(CALLBACK_SOCKET_CLOSED, null);
            return;
        }
        CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
        mLogin = new LoginThread(server.getIpAddress(), server.getPort(),
                loginPacket(account.getPinCode(), account.getPassCode(), getCredential()));
        mLogin.start();
    }

    private synchronized void closeSession() {
        if (mLogin != null) {
            mLogin.close();
            mLogin = null;
        }
    }

    private static String getCredential() {
        CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        // With no access token the credential is empty, and the packet ends after the passcode.
        return token.hasAccessToken() ? token.getAccessToken() : "";
    }

    /**
     * Sign-in request: length, ID, the 8-character PIN, the 4-character passcode (both padded
     * with zero bytes), then the credential in UTF-8.
     */
    static byte[] loginPacket(String pinCode, String passCode, String credential) {
        byte[] credentialBytes = credential.getBytes(UTF8);
        // For example, a 3-byte credential gives 8 + 8 + 4 + 3 = 23, written as the first int and
        // followed by 0x1e, both little-endian.
        int length = 8 + 8 + 4 + credentialBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length).putInt(ID_CS_LOGIN);
        buffer.put(padded(pinCode, 8)).put(padded(passCode, 4)).put(credentialBytes);
        return buffer.array();
    }

    private static byte[] padded(String value, int size) {
        byte[] out = new byte[size];
        if (value != null) {
            byte[] in = value.getBytes(UTF8);
            // Values longer than the field are cut to its size in bytes; shorter or null ones are
            // filled up with zero bytes.
            System.arraycopy(in, 0, out, 0, Math.min(size, in.length));
        }
        return out;
    }

    /**
     * Connects to the console, sends the sign-in request and hands each login result on; the
     * console closing the connection gives callback 8.
     */
    private class LoginThread extends Thread {
        private final String mAddress;
        private final int mPort;
        private final byte[] mRequest;
        private final Socket mSocket = new Socket();
        /**
         * Set by close before the socket is closed, so the run loop can tell a local close from
         * the console's.
         */
        private volatile boolean mClosed = false;

        LoginThread(String address, int port, byte[] request) {
            mAddress = address;
            mPort = port;
            mRequest = request;
        }

        void close() {
            mClosed = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, "close: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            try {
                // Waits at most 10 s to connect; a failure ends in the catch below like any other
                // I/O error.
                mSocket.connect(new InetSocketAddress(mAddress, mPort), 10 * 1000);
                OutputStream out = mSocket.getOutputStream();
                out.write(mRequest);
                out.flush();
                InputStream in = mSocket.getInputStream();
                // Reads packets until an I/O error, which is how both the console's close and a
                // local close end the loop.
                while (true) {
                    ByteBuffer packet = readPacket(in);
                    // Other packet IDs, and login results shorter than 16 bytes, are ignored;
                    // offsets 8 and 12 hold the result and the session id.
                    if (packet.getInt(4) == ID_SC_LOGIN_RESULT && packet.limit() >= 16) {
                        notifyCallbacks(CALLBACK_LOGIN_RESULT,
                                new CompanionUtilPacketLoginResult(packet.getInt(8), packet.getInt(12)));
                    }
                }
            } catch (IOException e) {
                CompanionUtilLogUtil.d(TAG, "session ended: " + e.getMessage());
            }
            // Only an end not caused by close sends report 8, so closeSession and a new startLogin
            // send no report.
            if (!mClosed) {
                close();
                notifyCallbacks(CALLBACK_SOCKET_CLOSED, null);
            }
        }
    }

    static ByteBuffer readPacket(InputStream stream) throws IOException {
        // DataInputStream adds no buffering, so wrapping the stream on each call loses no bytes
        // between packets.
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[8];
        in.readFully(header);
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The length includes the 8-byte header, so values under 8 cannot be valid, and values
        // over 64 KiB are refused before any allocation.
        if (length < 8 || length > 64 * 1024) {
            throw new IOException("illegal packet length " + length);
        }
        byte[] packet = new byte[length];
        // The header stays in the returned buffer, so callers read the ID at offset 4 and the body
        // from offset 8; a length of 16, for example, reads 8 more bytes.
        System.arraycopy(header, 0, packet, 0, 8);
        in.readFully(packet, 8, length - 8);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }
}
