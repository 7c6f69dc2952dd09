// Stand-in for the host server's native availability library holder (outside code, not in this
// repository): no native library is loaded here. Tests may change the field.
package com.manageengine.itom.statuspoll;

public class AvailDLLClass {
    public static boolean isAvailMonDllLoaded = false;
}
