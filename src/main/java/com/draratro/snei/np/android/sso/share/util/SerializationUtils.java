/*
 * Turns a Serializable object into a byte array with standard Java object serialization, and reads
 * such an array back into an object, all in memory.
 */
package com.draratro.snei.np.android.sso.share.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            // Closing the object stream flushes its buffered data into the byte array, which is
            // why the array is taken only after this.
            out.close();
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            // The result is a plain Object that callers cast. A ClassNotFoundException follows
            // when the bytes name a class that is not on the class path.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
