/*
 * Builds DataContainers, whose constructor is package-private. A container is made only after its
 * payload has been shown to serialize, and the four-argument form makes one without encryption.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DataContainerUtil {

    private DataContainerUtil() {
    }

    public static DataContainer getDataContainer(Object data, String uniqueIdentifier, String requestType, String moduleType) throws NotSerializableException {
        return getDataContainer(data, uniqueIdentifier, requestType, moduleType, false);
    }

    /**
     * Throws NotSerializableException when the payload cannot be serialized, found by serializing
     * it.
     */
    public static DataContainer getDataContainer(Object data, String uniqueIdentifier, String requestType, String moduleType, boolean doEncryption) throws NotSerializableException {
        // Writing to a stream that discards its bytes runs a full serialization without keeping a
        // buffer. Any unserializable object in the payload graph therefore fails here, when the
        // container is made.
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(data);
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            // Any other I/O failure during that write is also reported as
            // NotSerializableException, with the original as its cause, so callers catch one
            // exception type.
            NotSerializableException ex = new NotSerializableException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        return new DataContainer(data, uniqueIdentifier, requestType, moduleType, doEncryption);
    }
}
