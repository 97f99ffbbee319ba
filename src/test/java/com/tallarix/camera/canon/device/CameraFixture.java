/*
 * Builds a test world: a CanonCameraFrame over a FileSecurePreferences file in the given
 * directory, and a CameraStandIn that accepts USER and PASSWORD and reports the given model.
 * Helpers add devices with the same settings the host builds, run the login command, read and set
 * params by OID, and poll for conditions. The device field holds the most recently added device,
 * and every helper after add works on it. close shuts all frame devices and then stops the camera.
 */
package com.tallarix.camera.canon.device;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.stubs.CameraStandIn;
import com.tallarix.stubs.FileSecurePreferences;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * A frame on the file-backed secure storage, with a stand-in camera on a free port of 127.0.0.1,
 * joined as the host joins them.
 */
class CameraFixture implements AutoCloseable {

	static final String USER = "admin";
	static final String PASSWORD = "secret";
	static final String MODEL = "EOS C500 Mark II";

	final CameraStandIn camera;
	final Path storage;
	final CanonCameraFrame frame;
	CanonCameraDevice device;

	CameraFixture(Path dir) throws IOException {
		this(dir, MODEL);
	}

	CameraFixture(Path dir, String model) throws IOException {
		// Port 0 lets the camera take a free port, read back through getPort when devices are
		// added.
		camera = new CameraStandIn(0, USER, PASSWORD, model);
		storage = dir.resolve("secure-storage.properties");
		frame = new CanonCameraFrame(new CameraStoreManager(new FileSecurePreferences(storage)));
	}

	static ConnectionSettings settings(String address, String port, int slot, String name) {
		ConnectionSettings settings = new ConnectionSettings(new String[][] {{"node-id", address + ":" + port},
				{"address", address}, {"port", port}, {CanonCameraDevice.CAMSETTING_SLOT, String.valueOf(slot)}});
		if (name != null) {
			settings.setPersistentSetting("node-name", name);
		}
		return settings;
	}

	/** Adds a camera for the stand-in in the slot, as the host does. */
	CanonCameraDevice add(int slot, String name) {
		ConnectionSettings settings = settings("127.0.0.1", String.valueOf(camera.getPort()), slot, name);
		// Asserts acceptance, so a test fails here rather than later if the frame refuses the
		// camera's address and port.
		assertTrue(frame.validateNewDevice(settings));
		device = new CanonCameraDevice(slot, frame, settings);
		return device;
	}

	/** Adds a camera at a port where nothing listens. */
	CanonCameraDevice addOffline(int slot) throws IOException {
		int port;
		// Binding port 0 and closing the socket straight away yields a port that was free a moment
		// ago, so the device most likely finds nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		return addAt(slot, port);
	}

	/** Adds a camera at a port of 127.0.0.1. */
	CanonCameraDevice addAt(int slot, int port) {
		// Skips validateNewDevice, so tests can place a device on any port, including one that
		// ScriptedCamera serves.
		device = new CanonCameraDevice(slot, frame, settings("127.0.0.1", String.valueOf(port), slot, null));
		return device;
	}

	/** Runs cmds.updateConfig and returns its answer's message. */
	String config(String username, String password) {
		Command command = device.createCommand(OIDUtils.getFrom("cmds.updateConfig"));
		command.setArgument("username", username);
		command.setArgument("password", password);
		// A one-element array lets the lambda store the message. answer[0] is read straight after
		// executeCommand, so the result is null if the listener has not run by then.
		String[] answer = new String[1];
		command.setListener((c, success, message) -> answer[0] = message);
		device.executeCommand(command);
		return answer[0];
	}

	/** Adds a camera, logs in and waits until its values have arrived. */
	CanonCameraDevice connected() {
		add(1, "Camera A");
		config(USER, PASSWORD);
		// Waits until the connection status, comms status and camera name all reach the values the
		// test camera gives once logged in.
		await("connection", () -> value("params.connection.status").equals(1)
				&& value("params.comms.status").equals(0) && value("params.camera.name").equals("Stand-in camera"));
		// The shutter preset leaving 0 shows that the camera's lists and values have been read as
		// well.
		await("camera lists", () -> !value("paintbox.shutter.preset").equals(0));
		return device;
	}

	Object value(String oid) {
		return device.locateParam(oid).getValue(0);
	}

	Param<?> param(String oid) {
		return device.locateParam(oid);
	}

	void set(String oid, Object value) throws Exception {
		device.requestParamChange(param(oid), 0, value);
	}

	boolean cameraGot(String request) {
		return camera.getRequestLog().stream().anyMatch(line -> line.contains(request));
	}

	static void await(String what, BooleanSupplier condition) {
		// Allows 15 seconds and polls every 20 ms. On timeout assertTrue fails with the label, and
		// an interrupt becomes an AssertionError, so the test fails instead of carrying on.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public void close() {
		// Devices are closed before the camera is stopped.
		for (com.tallarix.gear.device.Device d : frame.getDevices()) {
			d.close();
		}
		camera.stop();
	}
}
