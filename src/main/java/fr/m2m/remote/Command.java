/*
 * Holds a command id with a byte payload copied at construction. The payload is handed back as
 * little-endian buffers, and equality and hashing both use the id plus the payload contents.
 */
package fr.m2m.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Command sent to server or received. A command is identified by its id and
 * has additional settings: an array of bytes.
 *
 */
public class Command {

    private final int id;
    private final byte[] settings;
    
    public Command(int id, ByteBuffer settings) {
        this.id = id;
        // Copies only the bytes between the source buffer's position and limit. Reading them moves
        // that position to the limit, so the caller's buffer is consumed.
        this.settings = new byte[settings.remaining()];
        settings.get(this.settings);
    }
    
    public Command(int id) {
        this.id = id;
        this.settings = new byte[0];
    }
    
    public int getID() {
        return id;
    }
    
    public ByteBuffer getSettings(){
        // Each call returns a new buffer at position zero over the same array, so callers read it
        // independently. LITTLE_ENDIAN sets how getInt and getDouble decode it.
        ByteBuffer rval = ByteBuffer.wrap(settings);
        rval.order(ByteOrder.LITTLE_ENDIAN);
        return rval;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(settings);
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Command other = (Command) obj;
        if (!Arrays.equals(settings, other.settings))
            return false;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Command [id=" + id + ", settings=" + Arrays.toString(settings) + "]";
    }

}
