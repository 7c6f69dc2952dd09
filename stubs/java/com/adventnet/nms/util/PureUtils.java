// Stand-in for the host server's home-folder holder (outside code): the start sets rootDir.
package com.adventnet.nms.util;

public class PureUtils {
    public static String rootDir = System.getProperty("user.dir");
}
