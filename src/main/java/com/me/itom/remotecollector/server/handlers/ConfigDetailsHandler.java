/*
 * Builds property sets that describe this server's failover setup or a configuration command, and
 * sends them to remote collectors as FW_CONFIG_DATA containers. One lazily created instance serves
 * all callers. The standby method first fills default flags and then overwrites or extends them,
 * depending on which failover mode is active. The log-level and log-file methods share one
 * pattern: wrap a one-entry property set, mark the container with notification type 2 and priority
 * 1, and hand it to the session handler.
 */
package com.me.itom.remotecollector.server.handlers;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.NotSerializableException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigDetailsHandler {

	private static ConfigDetailsHandler configDetailsHandler = null;

	private ConfigDetailsHandler() {
	}

	/**
	 * The instance is created on the first call and then reused by every later call.
	 */
	public static ConfigDetailsHandler getInstance() {
		if (configDetailsHandler == null) {
			configDetailsHandler = new ConfigDetailsHandler();
		}
		return configDetailsHandler;
	}

	public void sendStandByDetails(String strCollectorID) {
		Properties standbyProps = new Properties();

		Properties fosProperties = FailOverUtil.getFailoverDetails();
		String standByStatus = null;
		// More than one failover entry counts as failover being configured. For example, a size of
		// 1 or 0 gives "false".
		if (fosProperties.size() > 1) {
			standByStatus = "true";
		} else {
			standByStatus = "false";
		}
		standbyProps.setProperty("isFailover", standByStatus);
		standbyProps.setProperty("isPrimaryServer",
				String.valueOf(StartupHandlerUtil.getInstance()
						.isPrimaryServer()));
		ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
		standbyProps.setProperty("isMickeyFOS", "" + itomFosUtil.isMickeyFosEnabled());
		// In this mode the isPrimaryServer and isFailover values set above are overwritten with
		// "false" and "true".
		if (itomFosUtil.isMickeyFosEnabled()) {
			String PortNumber = itomFosUtil.getFosConfProps().getProperty("http.poll.connectorport");
			standbyProps.setProperty("isPrimaryServer", "false");
			standbyProps.setProperty("isFailover", "true");
			if (itomFosUtil.isMickeyMultiNodeFosEnabled()) {
				// Multi-node with a virtual IP sends both hosts from the virtual IP parameters;
				// otherwise only PrimaryHost is sent.
				if (itomFosUtil.isVirtualIpEnabled()) {
					String primaryHost = itomFosUtil.getFosParams().getProperty("VIRTUAL_IP");
					String secondaryHost = itomFosUtil.getFosParams().getProperty("DR_VIRTUAL_IP");
					standbyProps.setProperty("PrimaryHost", primaryHost);
					standbyProps.setProperty("SecondaryHost", secondaryHost);
				} else {
					standbyProps.setProperty("PrimaryHost", itomFosUtil.getVirtualIPorHost());
				}
			} else {
				if (itomFosUtil.isVirtualHNEnabled() || itomFosUtil.isVirtualIpEnabled()) {
					String virtualHostOrIP = itomFosUtil.getVirtualIPorHost();
					standbyProps.setProperty("commonIPorHost", virtualHostOrIP);
				}
				String primaryHost = itomFosUtil.getPrimaryHostName();
				standbyProps.setProperty("PrimaryHost", primaryHost);
				String secondaryHost = itomFosUtil.getSecondaryHostName();
				standbyProps.setProperty("SecondaryHost", secondaryHost);
			}
			// setProperty rejects null, so the connector port must be present in the failover
			// configuration.
			standbyProps.setProperty("Port", PortNumber);

		} else {
			boolean islegacyFos = BEFailOverManager.getInstance().isOpmFos();

			if (islegacyFos) {
				standbyProps.setProperty("oldFOS", "true");
				// Every raw failover entry is copied in, so any entry with a matching key replaces
				// a flag set above.
				standbyProps.putAll(FailOverUtil.getFailoverDetails());
			}
		}
		try {
			// A serialization failure is rethrown unchecked, so the caller sees it.
			DataTransferAPIs.sendData(standbyProps, 2,
					1, "FAILOVER", "FAILOVER",
					"FW_CONFIG_DATA", strCollectorID);
		} catch (NotSerializableException e) {
			throw new RuntimeException(e);
		}
	}

	public void updateLogLevel(final String logLevel) {
		Logger.getLogger("rcout").log(Level.SEVERE, "Updating log level to " + logLevel);
		final Properties prop = new Properties();
		prop.setProperty("LOGLEVEL", logLevel);
		DataContainer dc = null;
		try {
			// If wrapping fails, dc stays null and nothing is sent.
			dc = DataContainerUtil.getDataContainer(prop, "LOGUPDATE", "LOGUPDATE", "FW_CONFIG_DATA");
		} catch (NotSerializableException ex) {

		}
		if(dc != null) {
			dc.setNotificationType(2);
			dc.setDataPriority(1);
			// The target is null here, while getLogFileFromRC passes its collectors string.
			RCSessionHandler.getInstance().sendDataToRemoteCollector(null, dc, 2);
		}

	}

	public void getLogFileFromRC(final String collectors) {
		Logger.getLogger("rcout").log(Level.SEVERE, "Requesting logs from collectors , " + collectors);
		final Properties prop = new Properties();
		prop.setProperty("GETLOGFILE", "TRUE");
		DataContainer dc = null;
		try {
			dc = DataContainerUtil.getDataContainer(prop, "GETLOGFILE", "GETLOGFILE", "FW_CONFIG_DATA");
		} catch (NotSerializableException ex) {

		}
		if(dc != null) {
			dc.setNotificationType(2);
			dc.setDataPriority(1);
			RCSessionHandler.getInstance().sendDataToRemoteCollector(collectors, dc, 2);
		}

	}

}
