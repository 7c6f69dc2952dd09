/*
 * Fixed paths, build numbers and a disk-space threshold used when deploying remote collectors.
 * Every folder path starts from PureUtils.rootDir and is fixed when the class is initialised.
 */
package com.me.itom.remotecollector.server.deploy;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class RCDeployerConstants {
    public static final long[] AVAILABLE_PPMS = {3001L};
    public static final long[] MANDATE_PPMS = {3000L};
    public static final int RC_RELEASE_BUILDNUMBER = 3000;
    /**
     * The layout is rootDir/NFAFiles/RemoteCollector, with deploy under it and unzip, windows and
     * linux under deploy.
     */
    public static final String RC_FOLDER = PureUtils.rootDir+File.separator+"NFAFiles"+File.separator+"RemoteCollector";
    public static final String RC_CERT_FOLDER = PureUtils.rootDir+File.separator+"NFAFiles"+File.separator+"cert";
    public static final String DEPLOYER_BINARY_FOLDER = RC_FOLDER + File.separator + "deploy";
    public static final String DEPLOYER_BINARY_UNZIP_FOLDER = DEPLOYER_BINARY_FOLDER + File.separator + "unzip";
    public static final String DEPLOYER_WINDOWS_BINARY_FOLDER = DEPLOYER_BINARY_FOLDER + File.separator + "windows";
    public static final String DEPLOYER_LINUX_BINARY_FOLDER = DEPLOYER_BINARY_FOLDER + File.separator + "linux";
    public static final String DEPLOYER_BINARY_FILE = DEPLOYER_BINARY_FOLDER + File.separator + "remote_collector_deployer.ppm";
    public static final String RC_BINARY_FOLDER = RC_FOLDER + File.separator + "remote_collector_binaries";
    /**
     * Same file name as DEPLOYER_BINARY_FILE, but inside the unzip folder.
     */
    public static final String DEPLOYER_SETUP_ZIP = DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "remote_collector_deployer.ppm";
    /**
     * Equals 300 × 1024 × 1024 = 314,572,800.
     */
    public static final int RC_REQUIRED_DISK_SPACE = 314572800;
    public static final String CERT_URL = "https://updates.vendor.example/certificates/latest.crt";
}
