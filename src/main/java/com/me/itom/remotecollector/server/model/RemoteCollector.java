package com.me.itom.remotecollector.server.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * Managed object for one remote collector. setProperties and getProperties map its fields to and
 * from Properties keys.
 */
public class RemoteCollector extends ManagedObject {

	private long remoteCollectorID;

	private String remoteCollectorName;

	private long buildNumber;

	/**
	 * Stays "-1" until a collectorType or COLLECTOR_TYPE key is supplied.
	 */
	private String collectorType = "-1";

	private String ipAddress;
	private String timeZone;

	/**
	 * String fields default to "", and getProperties skips empty strings, so unset values produce
	 * no key.
	 */
	private String dnsName = "";

	private String os = "";

	private long lastUpdateTime;

	private long timeDiff = 0;

	private int readInterval = 0;

	private int writeInterval = 0;

	private int timeInterval = 0;

	private float latitude;

	private float longitude;

	private String location = "";

	private long moid = 0;

	/**
	 * @return the remoteCollectorID
	 */
	public long getRemoteCollectorID() {
		return remoteCollectorID;
	}

	public void setRemoteCollectorID(long remoteCollectorID) {
		this.remoteCollectorID = remoteCollectorID;
	}

	/**
	 * @return the remoteCollectorName
	 */
	public String getRemoteCollectorName() {
		return remoteCollectorName;
	}

	/**
	 * @param remoteCollectorName
	 *            the remoteCollectorName to set
	 */
	public void setRemoteCollectorName(String remoteCollectorName) {
		this.remoteCollectorName = remoteCollectorName;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * @param timeZone
	 *            the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the DNSName
	 */
	public String getDnsName() {
		return dnsName;
	}

	/**
	 * @param dnsName
	 *            the DNSName to set
	 */
	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * @return the IPAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param iPAddress
	 *            the IPAddress to set
	 */
	public void setIpAddress(String iPAddress) {
		ipAddress = iPAddress;
	}

	/**
	 * @return the OS
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @param oS
	 *            the OS to set
	 */
	public void setOs(String oS) {
		os = oS;
	}

	/**
	 * @return the lastUpdateTime
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime
	 *            the lastUpdateTime to set
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * @return the timeDiff
	 */
	public long getTimeDiff() {
		return timeDiff;
	}

	/**
	 * @param timeDiff
	 *            the timeDiff to set
	 */
	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}

	/**
	 * @return the readInterval
	 */
	public int getReadInterval() {
		return readInterval;
	}

	/**
	 * @param readInterval
	 *            the readInterval to set
	 */
	public void setReadInterval(int readInterval) {
		this.readInterval = readInterval;
	}

	/**
	 * @return the writeInterval
	 */
	public int getWriteInterval() {
		return writeInterval;
	}

	/**
	 * @param writeInterval
	 *            the writeInterval to set
	 */
	public void setWriteInterval(int writeInterval) {
		this.writeInterval = writeInterval;
	}

	/**
	 * @return the timeInterval
	 */
	public int getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @param timeInterval
	 *            the timeInterval to set
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	/**
	 * @return the collectorType
	 */
	public String getCollectorType() {
		return collectorType;
	}

	/**
	 * @param collectorType
	 *            the collectorType to set
	 */
	public void setCollectorType(String collectorType) {
		this.collectorType = collectorType;
	}

	/**
	 * @return the moid
	 */
	public long getMOID() {
		return moid;
	}

	/**
	 * @param moid
	 *            the moid to set
	 */
	public void setMOID(long moid) {
		this.moid = moid;
	}

	/**
	 * @return the buildNumber
	 */
	public long getBuildNumber() {
		return buildNumber;
	}

	/**
	 * @param buildNumber
	 *            the buildNumber to set
	 */
	public void setBuildNumber(long buildNumber) {
		this.buildNumber = buildNumber;
	}

	/**
	 * @return the latitude
	 */
	public float getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public float getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * A null argument is ignored, and only keys that are present overwrite fields. When aliases
	 * overlap, the later check wins: "id" beats "remoteCollectorID", and for os the order runs os,
	 * osname, OSNAME, osName. Numeric values that don't parse throw NumberFormatException. The
	 * caller's Properties is modified, because some alias keys are removed.
	 */
	@Override
	public void setProperties(Properties ht) {
		if (ht == null) {
			return;
		}
		if (ht.getProperty("remoteCollectorID") != null) {
			remoteCollectorID = Long.parseLong(ht
					.getProperty("remoteCollectorID"));
		}
		if (ht.getProperty("id") != null) {
			remoteCollectorID = Long.parseLong(ht.getProperty("id"));
			// Removed so that super.setProperties doesn't receive it, while "remoteCollectorID" is
			// left in place.
			ht.remove("id");
		}
		if (ht.getProperty("remoteCollectorName") != null) {
			remoteCollectorName = ht.getProperty("remoteCollectorName");
		}
		if (ht.getProperty("REMOTECOLLECTORNAME") != null) {
			remoteCollectorName = ht.getProperty("REMOTECOLLECTORNAME");
			ht.remove("REMOTECOLLECTORNAME");
		}
		if (ht.getProperty("timeZone") != null) {
			timeZone = ht.getProperty("timeZone");
		}
		if (ht.getProperty("dnsName") != null) {
			dnsName = ht.getProperty("dnsName");
		}
		if (ht.getProperty("ipAddress") != null) {
			ipAddress = ht.getProperty("ipAddress");
		}
		if (ht.getProperty("os") != null) {
			os = ht.getProperty("os");
		}
		if (ht.getProperty("osname") != null) {
			os = ht.getProperty("osname");
			ht.remove("osname");
		}
		if (ht.getProperty("OSNAME") != null) {
			os = ht.getProperty("OSNAME");
		}
		if (ht.getProperty("osName") != null) {
			os = ht.getProperty("osName");
		}
		if (ht.getProperty("lastUpdateTime") != null) {
			lastUpdateTime = Long.parseLong(ht.getProperty("lastUpdateTime"));
		}
		if (ht.getProperty("timeDiff") != null) {
			timeDiff = Long.parseLong(ht.getProperty("timeDiff"));
		}
		if (ht.getProperty("readInterval") != null) {
			readInterval = Integer.parseInt(ht.getProperty("readInterval"));
		}
		if (ht.getProperty("writeInterval") != null) {
			writeInterval = Integer.parseInt(ht.getProperty("writeInterval"));
		}
		if (ht.getProperty("timeInterval") != null) {
			timeInterval = Integer.parseInt(ht.getProperty("timeInterval"));
		}
		if (ht.getProperty("collectorType") != null) {
			collectorType = ht.getProperty("collectorType");
		}
		if (ht.getProperty("COLLECTOR_TYPE") != null) {
			collectorType = ht.getProperty("COLLECTOR_TYPE");
			ht.remove("COLLECTOR_TYPE");
		}
		if (ht.getProperty("buildNumber") != null) {
			// Parsed as an int, so a build number outside int range throws even though the field
			// is a long. BUILD_NO, checked next, wins over this key.
			buildNumber = Integer.parseInt(ht.getProperty("buildNumber"));
		}
		if (ht.getProperty("BUILD_NO") != null) {
			buildNumber = Integer.parseInt(ht.getProperty("BUILD_NO"));
			ht.remove("BUILD_NO");
		}
		if (ht.getProperty("latitude") != null) {
			latitude = Float.parseFloat(ht.getProperty("latitude"));
		}
		if (ht.getProperty("longitude") != null) {
			longitude = Float.parseFloat(ht.getProperty("longitude"));
		}
		if (ht.getProperty("location") != null) {
			location = ht.getProperty("location");
		}
		// "moID" is the key getProperties writes and the stored row's MOID column reads back as.
		if (ht.getProperty("moID") != null) {
			moid = Long.parseLong(ht.getProperty("moID"));
		}
		// Runs last, so the superclass sees the map after the alias keys have been removed.
		super.setProperties(ht);
	}

	@Override
	public Properties getProperties() {

		// Builds on the superclass map. Each field below overwrites any key of the same name.
		Properties properties = super.getProperties();

		// A zero ID is left out, so an unassigned collector has no remoteCollectorID key.
		if (remoteCollectorID != 0) {
			properties.setProperty("remoteCollectorID",
					String.valueOf(remoteCollectorID));
		}
		if (remoteCollectorName != null) {
			properties.setProperty("remoteCollectorName", remoteCollectorName);
		}
		if (timeZone != null && !timeZone.isEmpty()) {
			properties.setProperty("timeZone", timeZone);
		}
		if (dnsName != null && !dnsName.isEmpty()) {
			properties.setProperty("dnsName", dnsName);
		}
		if (ipAddress != null && !ipAddress.isEmpty()) {
			properties.setProperty("ipAddress", ipAddress);
		}
		if (os != null && !os.isEmpty()) {
			// Written as "osName", which setProperties checks last among the os aliases, so it
			// takes precedence when read back.
			properties.setProperty("osName", os);
		}

		// Numeric fields other than moid are always written, even at their defaults. For example,
		// a lastUpdateTime of 0 is written as "0".
		properties.setProperty("lastUpdateTime", String.valueOf(lastUpdateTime));
		properties.setProperty("timeDiff", String.valueOf(timeDiff));
		properties.setProperty("readInterval", String.valueOf(readInterval));
		properties.setProperty("writeInterval", String.valueOf(writeInterval));
		properties.setProperty("timeInterval", String.valueOf(timeInterval));
		properties.setProperty("buildNumber", String.valueOf(buildNumber));
		// String.valueOf turns a null collectorType into the text "null".
		properties.setProperty("collectorType", String.valueOf(collectorType));

		if (location != null && !location.isEmpty()) {
			properties.setProperty("location", location);
		}

		properties.setProperty("latitude", String.valueOf(latitude));
		properties.setProperty("longitude", String.valueOf(longitude));
		// Like the ID, a zero moid is left out, so the MO id the superclass carries stays.
		if (moid != 0) {
			properties.setProperty("moID", String.valueOf(moid));
		}

		return properties;
	}

}
