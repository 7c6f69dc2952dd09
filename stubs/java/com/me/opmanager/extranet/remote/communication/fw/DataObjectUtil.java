// Stand-in for the host's enterprise transfer envelope maker (outside code, not in this
// repository): wraps data that can be serialized for sending.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class DataObjectUtil {

    /** Throws NotSerializableException when the data (or anything it holds) cannot be serialized. */
    public static DataObject getDataObject(Object data) throws NotSerializableException {
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(data);
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DataObject(data);
    }
}
