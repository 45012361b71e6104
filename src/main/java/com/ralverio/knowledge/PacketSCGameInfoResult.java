/*
 * Wraps a received buffer as a game-info result, rejecting it unless its length field, total size
 * and ID all match, then exposes the user count stored at byte 8.
 */
package com.ralverio.knowledge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameInfoResult extends Packet {
    static final int SIZE_PACKET = 12;

    static final int POSITION_USER_COUNT = 8;

    public PacketSCGameInfoResult(ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order((ByteOrder.LITTLE_ENDIAN));
        mByteBuffer = byteBuffer;
        checkPacket();

        // Exactly 12 bytes: 8 of header plus one 4-byte count, so getUserCount never reads past
        // the limit.
        if (byteBuffer.limit() != SIZE_PACKET) throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        if (getID() != ID_SC_GAME_INFO_RESULT) throw new PacketException("ID is wrong");
    }

    int getUserCount() {
        return mByteBuffer.getInt(POSITION_USER_COUNT);
    }
}
