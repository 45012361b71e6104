/*
 * Builds a UTF-8 wakeup message carrying a user credential, then sends it over UDP to one address
 * and port from a background thread. startWakeup opens the socket, clears the stop flag and starts
 * the thread, which sends up to 15 times, 2 seconds apart, then keeps sleeping until stopped.
 * stopWakeup sets the flag, joins the thread and closes the socket, so it expects startWakeup to
 * have run first. The thread and stopWakeup both close the socket; closing an already closed
 * DatagramSocket does nothing.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends wakeup packets to a device.
 */
public class CompanionUtilWakeup {
    /**
     * 2 × 1000 = 2000 ms between loop iterations; it also bounds how long stopWakeup can wait in
     * join, since the flag is only checked after each sleep.
     */
    private static final int SEND_INTERVAL = 2*1000/* / msec */ ;

    /**
     * Each instance keeps its own packet, so a new CompanionUtilWakeup leaves a running send
     * thread's packet as it was.
     */
    private byte[] packetBytes;

    private final String address;
    private final int port;

    /**
     * Volatile so the send thread sees a stop request written by another thread at its next loop
     * check.
     */
    private volatile boolean stopRequested = false;

    private DatagramSocket socket = null;
    private WakeupSendThread sendThread = null;

    /**
     * ネットワークアドレスとポート番号の設定をします.
     * @param address		CompanionUtilRemotePlayerNetworkAddress.address
     * @param port			CompanionUtilRemotePlayerNetworkAddress.port
     * @param credential	user-credential
     */

    public CompanionUtilWakeup(final String address, final int port, final String credential) {
        this.address = address;
        this.port = port;

        String responseString;
        // The low four bits of the stored application info pick the message: when all are zero
        // app-type is c, otherwise g; every other line is the same.
        if((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 15) == 0){
            responseString =
                "WAKEUP * HTTP/1.1\n" +
                "client-type:a\n" +
                "auth-type:C\n" +
                "model:a\n" +
                "app-type:c\n" +
                "user-credential:" + credential + "\n" +
                "device-discovery-protocol-version:00020020\n";
        }else{
            responseString =
                "WAKEUP * HTTP/1.1\n" +
                "client-type:a\n" +
                "auth-type:C\n" +
                "model:a\n" +
                "app-type:g\n" +
                "user-credential:" + credential + "\n" +
                "device-discovery-protocol-version:00020020\n";
        }

        try {
            packetBytes = responseString.getBytes("UTF-8");
        }
        catch (final UnsupportedEncodingException exception) {
            /* ありえない */
            ErrorLogger.error("responseString is UnsupportedEncoding");
            // Falls back to an empty payload, so the thread would send zero-length datagrams.
            packetBytes = new byte[0];
        }
    }

    /**
     * Wake up パケットを返します.
     *
     * @return パケットデータを返します.
     */
    public byte[] getPacket() {
        // Returns the stored array itself, so changes by a caller alter the bytes later sends use.
        return packetBytes;
    }

    /**
     * 送信スレッドを起動します.
     */
    synchronized void startWakeup() {
        ErrorLogger.debug("startWakeup");

        /* ソケットを作成する */
        try {
            this.socket = new DatagramSocket();
            this.socket.setSoTimeout(1*1000);
        }
        catch (final SocketException exception) {
            ErrorLogger.error("CompanionUtilWakeup.startWakeup() " + String.valueOf(exception.getClass()));
        }

        this.stopRequested = false;
        this.sendThread = new WakeupSendThread();
        this.sendThread.start();
    }

    /**
     * 送信スレッドを停止します
     */
    synchronized void stopWakeup() {
        ErrorLogger.debug("stopWakeup called");

        // A second call only logs; it neither joins nor closes again.
        if (this.stopRequested) {
            ErrorLogger.debug("stopWakeup called twice (but no problem)");
        }
        else {
            this.stopRequested = true;

            try {
                this.sendThread.join();
            }
            catch (final InterruptedException exception) {}

            /* ソケットを閉じる */
            if (this.socket != null) {
                this.socket.close();
            }

            this.socket = null;
        }
    }

    /**
     * 送信スレッドの内部クラスです.
     *
     */
    final class WakeupSendThread extends Thread
    {
        /**
         * Wake up のパケットの送信処理を繰り返します.
         */
        @Override
        public final void run() {
            try {
                // Start at 15; after 15 sends, roughly 30 seconds, the loop only sleeps until
                // stopped.
                short sequence = 0x0f;

                while (!CompanionUtilWakeup.this.stopRequested) {
                    if (sequence > 0) {
                        InetAddress address;
                        DatagramPacket packet;

                        sequence--;

                        // Resolved on every send; an unknown host throws, the catch logs it and
                        // the thread ends.
                        address = InetAddress.getByName(CompanionUtilWakeup.this.address);
                        packet = new DatagramPacket(CompanionUtilWakeup.this.packetBytes,
                                                    CompanionUtilWakeup.this.packetBytes.length,
                                                    address,
                                                    CompanionUtilWakeup.this.port);

                        /* 送信 */
                        ErrorLogger.debug("Send Wakeup");

                        CompanionUtilWakeup.this.socket.send(packet);
                    }

                    Thread.sleep(SEND_INTERVAL);
                }
            }
            catch (final Exception exception) {
                // Any failure, including an interrupted sleep or a send on a null socket, ends the
                // loop here.
                ErrorLogger.debug("WakeupSendThread.run() " + String.valueOf(exception.getClass()));
            }

            if (CompanionUtilWakeup.this.socket != null) {
                CompanionUtilWakeup.this.socket.close();
            }
        }
    }
}
