/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks and no registry serves.
 * Only what BaseCanvas3D calls; it renders no 3D.
 */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {

    /** The 12-byte identifier that every M3G file begins with. */
    private static final byte[] FILE_IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /** Reads the named resource and returns the one World of the blank placeholder scene. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        byte[] head = new byte[FILE_IDENTIFIER.length];
        try {
            new DataInputStream(in).readFully(head);
        } finally {
            in.close();
        }
        for (int i = 0; i < head.length; i++) {
            if (head[i] != FILE_IDENTIFIER[i]) {
                throw new IOException("not an M3G file: " + name);
            }
        }
        // Past the identifier nothing is read, unlike JSR-184, which builds the file's objects.
        return new Object3D[] { new World() };
    }
}
