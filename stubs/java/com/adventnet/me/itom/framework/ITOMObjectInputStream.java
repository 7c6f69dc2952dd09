// Stand-in for the host framework's filtering object input stream (outside code, not in this
// repository): after setClassName(name) it deserializes only that class, the JDK's own classes
// (java.*, javax.*), primitives, and arrays of these; anything else is refused.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ITOMObjectInputStream extends ObjectInputStream {
    private String className;

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!isAllowed(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not allowed here");
        }
        return super.resolveClass(desc);
    }

    private boolean isAllowed(String name) {
        // An array is allowed when its element type is: "[I" (primitive), "[Ljava.lang.String;".
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() != name.length()) {
            if (element.length() == 1) {
                return true;
            }
            if (!element.startsWith("L") || !element.endsWith(";")) {
                return false;
            }
            element = element.substring(1, element.length() - 1);
        }
        return element.equals(className) || element.startsWith("java.") || element.startsWith("javax.");
    }
}
