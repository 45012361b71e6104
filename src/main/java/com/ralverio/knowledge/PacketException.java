/*
 * Checked exception, with a message, thrown when a packet fails validation.
 */
package com.ralverio.knowledge;

public class PacketException extends Exception {
    private static final long serialVersionUID = -8428991981200772523L;

    public PacketException(String s) {
        super(s);
    }
}
