// Stand-in for the host's enterprise transfer envelope (outside code, not in this repository): the
// data to send to another server and the properties that go with it.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;
import java.util.Properties;

public class DataObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object data;
    private Properties userProperties;

    public DataObject(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties) {
        this.userProperties = userProperties;
    }

    @Override
    public String toString() {
        return "DataObject[data=" + data + ", userProperties=" + userProperties + "]";
    }
}
