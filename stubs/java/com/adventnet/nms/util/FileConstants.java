// Stand-in for the host server's file path constants (outside code, not in this repository): the
// paths this module reads, all under PureUtils.rootDir as it is when this class is first used.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
    public static String LOGS_DIR = PureUtils.rootDir + File.separator + "logs";
    public static String MANAGEENGINE_KEYSTORE = PureUtils.rootDir + File.separator + "conf" + File.separator + "server.keystore";
    public static String NFA_NPS_SMART_PPM_CERTIFICATE = PureUtils.rootDir + File.separator + "conf" + File.separator + "cert" + File.separator + "ppm_signer.cer";
    public static String UM_INSTANCE_CONFIG = PureUtils.rootDir + File.separator + "conf" + File.separator + "um_instance.config";
    public static String RC_DEFAULT_PROPS = PureUtils.rootDir + File.separator + "conf" + File.separator + "RemoteCollector" + File.separator + "rc_default.props";
}
