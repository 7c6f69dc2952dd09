/*
 * Holds the static helpers every test class shares: starting the server once, sending requests to
 * the servlet path with a collector's headers, Java serialization both ways, and waiting for work
 * done on server threads. server() is called by request(), so any request also starts the server,
 * but root stays null until that first call. request() returns the status, body and headers
 * whether the server accepted the request or refused it, so tests can assert on error answers too.
 */
package com.me.itom.remotecollector;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import host.HostStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * One server for the whole test run, started the way a user starts it: a root folder, a free port
 * and a seed that registers sensors 101 to 160 (name "rc" + id, unique id "u" + id, build 3100).
 * Each test class uses its own sensors, so classes do not see each other's queues.
 */
public final class RCTestSupport {

	public static File root;
	/**
	 * Zero means no server has been started yet.
	 */
	private static int port;

	private RCTestSupport() {
	}

	/**
	 * Synchronized so that test classes starting at the same time still start only one server.
	 */
	public static synchronized int server() throws Exception {
		if (port == 0) {
			root = Files.createTempDirectory("rcroot").toFile();
			// The seed file sits beside the root folder, not inside it, and is named after it.
			File seed = new File(root.getParentFile(), root.getName() + "-seed.sql");
			StringBuilder sql = new StringBuilder();
			// Ids 101 to 160 inclusive give 60 sensor rows, each with unique id "u" + id, which
			// post() relies on.
			for (int id = 101; id <= 160; id++) {
				sql.append("INSERT INTO Netflow_Sensor (SENSOR_ID, SENSOR_NAME, SENSOR_IP, SENSOR_OS, SENSOR_TYPE, BUILD_NO, UNIQUE_ID, STATE, LAST_CONTACTED_TIME) VALUES (")
						.append(id).append(", 'rc").append(id).append("', '127.0.0.1', 'Linux', 'RemoteCollector', '3100', 'u").append(id).append("', 0, 0);\n");
			}
			Files.writeString(seed.toPath(), sql);
			// Port is set only if start returns; if it throws, port stays 0 and the next call
			// tries again with a new root folder.
			port = HostStart.start(root.getAbsolutePath(), 0, seed.getAbsolutePath());
		}
		return port;
	}

	/**
	 * The raw answer, kept whole so tests can check failures as well as successes.
	 */
	public static final class Response {
		public final int status;
		public final byte[] body;
		public final Map<String, java.util.List<String>> headers;

		Response(int status, byte[] body, Map<String, java.util.List<String>> headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}

		public Object object() throws Exception {
			// An empty body gives null instead of an EOFException from ObjectInputStream.
			return body.length == 0 ? null : deserialize(body);
		}

		public String header(String name) {
			java.util.List<String> v = headers.get(name);
			// Only the first value of a header is returned, and null if the header is absent.
			return v == null ? null : v.get(0);
		}
	}

	/** A collector's request: POST (or another method) with its sensor headers. */
	public static Response request(String method, String requestType, String sensorID, String uniqueID,
			Map<String, String> headers, byte[] body) throws Exception {
		// With a null requestType the URL has no query string.
		URL url = new URL("http://127.0.0.1:" + server() + "/servlets/PollerDataCollector"
				+ (requestType == null ? "" : "?requestType=" + requestType));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if (sensorID != null) {
			c.setRequestProperty("SENSOR_ID", sensorID);
		}
		if (uniqueID != null) {
			c.setRequestProperty("UNIQUE_ID", uniqueID);
		}
		// Set before the caller's headers, so a caller can replace it.
		c.setRequestProperty("Content-Type", "application/octet-stream");
		if (headers != null) {
			headers.forEach(c::setRequestProperty);
		}
		if (body != null) {
			// setDoOutput must be called before getOutputStream, otherwise the connection refuses
			// to open a body.
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		// getInputStream throws for a status of 400 or more, so the error stream is read instead;
		// getErrorStream can return null when there is no body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
		return new Response(status, bytes, c.getHeaderFields());
	}

	public static Response post(String requestType, long sensorID, Map<String, String> headers, byte[] body) throws Exception {
		// Uses the seeded unique id "u" + id, so the sensor passes the gate.
		return request("POST", requestType, String.valueOf(sensorID), "u" + sensorID, headers, body);
	}

	/** A container as a collector builds it. */
	public static DataContainer container(Object payload, int notificationType, int priority, long sensorID) throws Exception {
		// The three "TEST" strings are the container's identifier fields; callers set only the
		// payload, sensor, type and priority.
		DataContainer dc = DataContainerUtil.getDataContainer(payload, "TEST", "TEST", "TEST");
		dc.setSensorID(String.valueOf(sensorID));
		dc.setNotificationType(notificationType);
		dc.setDataPriority(priority);
		return dc;
	}

	/** The collector's handshake (module 1, on demand); returns the server's answer. */
	public static Properties handshake(long sensorID) throws Exception {
		// MOProps carries the collector's name, build and clock; the build 3100 matches the seed.
		Properties mo = new Properties();
		mo.setProperty("name", "rc" + sensorID);
		mo.setProperty("buildNumber", "3100");
		mo.setProperty("rcTime", String.valueOf(System.currentTimeMillis()));
		Properties p = new Properties();
		p.put("MOProps", mo);
		p.put("AdditionalProps", new Properties());
		p.put("wrapperProps", new Properties());
		// Notification type 1 with priority 0 is the handshake.
		Response r = post("SendData", sensorID, null, serialize(container(p, 1, 0, sensorID)));
		// Assumes the answer is a container with Properties as payload; any other answer fails
		// with a cast or null error.
		return (Properties) ((DataContainer) r.object()).getObjectData();
	}

	public static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] b) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
			return in.readObject();
		}
	}

	/** Waits up to ten seconds for a condition that another thread makes true. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// After ten seconds it returns without error, so callers assert the condition again
		// themselves.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}
}
