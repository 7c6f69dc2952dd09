/*
 * Readies the remote collector connector at startup. It hands the product root directory to
 * CommonUtil, then calls getInstance on each data handler and processor in turn and discards the
 * results. It installs DCSecurityImpl as the implementation DCSecurityUtil uses. It copies the
 * shared folder from ITOMFosUtil only when that FOS check reports enabled.
 */
package com.me.itom.remotecollector.server.startup;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.itom.remotecollector.server.communication.FileProcessingHandler;
import com.me.itom.remotecollector.server.dataprocessors.DataTransferHandler;
import com.me.itom.remotecollector.server.dataprocessors.DiscoveryDataHandler;
import com.me.itom.remotecollector.server.dataprocessors.PollingDataProcessor;
import com.me.itom.remotecollector.server.dataprocessors.RCIDRequestHandler;
import com.me.itom.remotecollector.server.dataprocessors.RCLogsFileProcessor;
import com.me.itom.remotecollector.server.dataprocessors.UpgradeConfigProcessor;
import com.me.itom.remotecollector.server.fw.EncryptDecryptUtil;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityImpl;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityUtil;

/**
* Loads Remote Collector Connector related inits
*
*/
public class RemoteCollectorInitializer {
  public boolean initialize() {
      CommonUtil.getInstance().setRootDir(PureUtils.rootDir);
      RCIDRequestHandler.getInstance();
      DataTransferHandler.getInstance();
      FileProcessingHandler.getInstance();
      PollingDataProcessor.getInstance();
      DiscoveryDataHandler.getInstance();
      UpgradeConfigProcessor.getInstance();
      DCSecurityUtil.setSecurityIfc(new DCSecurityImpl());
      RCLogsFileProcessor.getInstance();
      if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
      	CommonUtil.getInstance().setSharedFolder(ITOMFosUtil.getInstance().getSharedFolder());
      }
      // Only this step is guarded: an exception from EncryptDecryptUtil is printed and startup
      // still returns true, while an exception from any earlier call propagates to the caller.
      try {
    	  EncryptDecryptUtil.getInstance();
    	  }
      catch(Exception e) {
    	  e.printStackTrace();
      }
      return true;
  }
}
