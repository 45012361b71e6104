package com.ralverio.knowledge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base for packets framed as a little-endian int length at byte 0 and an int ID at byte 4.
 * Subclasses assign mByteBuffer before calling any reader.
 */
abstract class Packet {
    public static final int ID_CS_CONNECT                   = 0;
    public static final int ID_CS_DISCONNECT                = 1;
    public static final int ID_CS_CUSTOMIZE                 = 2;
    public static final int ID_CS_GAME_INFO_REQUEST         = 3;

    /**
     * Server-to-client IDs reuse the client-to-server numbers, so an ID means something only
     * together with its direction.
     */
    public static final int ID_SC_CONNECT_DONE              = 0;
    public static final int ID_SC_GAME_START                = 1;
    public static final int ID_SC_GAME_END                  = 2;
    public static final int ID_SC_UPDATE_USER_INFO          = 3;
    public static final int ID_SC_GAME_INFO_RESULT          = 4;
    public static final int ID_SC_GAME_MAX                  = 255;

    public static final int ID_RESULT_OK                    = 0;
    public static final int ID_RESULT_VERSION_MISMATCH      = 1;
    public static final int ID_RESULT_ALREADY_CONNECTED     = 2;

    public static final int ID_ERROR_NETWORK_DISCONNECT     = -1;
    public static final int ID_ERROR_TIME_OUT               = -2;

    /**
     * 0, 1, 2, 3
     */
    public static final int POSITION_LENGTH                 = 0;
    public static final int POSITION_ID                     = 4;

    protected ByteBuffer mByteBuffer;

    /**
     * Checks that the packet holds at least the length and ID fields
     * and that its length field matches the buffer size.
     */
    public void checkPacket() throws PacketException {
        // The absolute getInt calls below do not move the position, but they read with this byte
        // order.
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (mByteBuffer.limit() < 8) {
            throw new PacketException("Packet is too short: less than 8 byte");
        }
        // The length field counts the whole packet, including its own four bytes.
        if (mByteBuffer.limit() != mByteBuffer.getInt(POSITION_LENGTH)) {
            throw new PacketException("Packet length differ to Length value");
        }
    }

    public int length() {
        return mByteBuffer.getInt(POSITION_LENGTH);
    }

    public int getID() {
        return mByteBuffer.getInt(POSITION_ID);
    }

    /**
     * This returns the entire backing array, which may extend past limit().
     */
    public byte[] getByte() {
        return mByteBuffer.array();
    }
}
