/*
 * Tests each job of the plug-in end to end on a CameraFixture made fresh for every test: slot
 * publishing, adding and validating, login, reading camera state, sending changes, steps,
 * triggers, access rules, operator buttons, stored credentials, UI resources and the device
 * lifecycle. Most tests start from fx.connected and then poll with await until the device or the
 * camera's request log shows the expected effect. ScriptedCamera stands in for cameras that answer
 * with an error or never answer.
 */
package com.tallarix.camera.canon.device;

import static com.tallarix.camera.canon.device.CameraFixture.await;
import static com.tallarix.gear.param.Param.READ_ONLY_ACCESS;
import static com.tallarix.gear.param.Param.READ_WRITE_ACCESS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.camera.canon.device.drivers.CameraLogger;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.stubs.FileSecurePreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of the plug-in, through a real frame, real devices and the stand-in camera.
 */
class CanonCameraJobsTest extends CameraTestSupport {

	/**
	 * params.camslots on the server device holds one map per published slot, with id and name
	 * keys.
	 */
	private static Object[] slots(Device server) {
		return server.getParam(OIDUtils.getFrom("params.camslots")).getValue();
	}

	/** The threads of the executors made with the default thread names, such as the sender's scheduler. */
	private static Set<Thread> schedulerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-"))
				.collect(Collectors.toCollection(HashSet::new));
	}

	private int access(String oid) {
		return fx.param(oid).getAccess();
	}

	/**
	 * The server device is the first in the frame's devices and sits in slot 0. Before any camera
	 * is added it publishes one entry with an empty id and name; after camera A is added in slot
	 * 1, that single entry becomes id .1 with name Camera A, so the list length stays 1.
	 */
	@Test
	void startPublishesOneEmptySlotThenTheAddedCamera() {
		Device server = fx.frame.getDevices().iterator().next();
		assertEquals(0, server.getSlot());
		assertArrayEquals(new Object[] {Map.of("id", "", "name", "")}, slots(server));

		fx.add(1, "Camera A");
		await("published camera", () -> Arrays.asList(slots(server)).contains(Map.of("id", ".1", "name", "Camera A")));
		assertEquals(1, slots(server).length);
	}

	@Test
	void addValidatesAddressAndPortAndFillsSetupParams() {
		fx.add(2, "Camera B");
		String port = String.valueOf(fx.camera.getPort());
		assertFalse(fx.frame.validateNewDevice(CameraFixture.settings("127.0.0.1", port, 3, null)));
		assertFalse(fx.frame.validateNewDevice(CameraFixture.settings("127.0.0.2", "eighty", 3, null)));
		assertTrue(fx.frame.validateNewDevice(CameraFixture.settings("127.0.0.2", port, 3, null)));

		assertEquals("127.0.0.1", fx.value("params.setup.ipaddress"));
		assertEquals(fx.camera.getPort(), fx.value("params.setup.ipport"));
		assertEquals("127.0.0.1:" + port, fx.value("params.setup.connstr"));
		assertEquals(2, fx.value("params.setup.slot"));
		assertEquals("Camera B", fx.value("65281"));
		assertEquals("Camera B", fx.device.getDeviceName());
	}

	@Test
	void connectsWithTheRightLogin() {
		fx.connected();
		assertEquals(CanonCameraDevice.CONFIG_STATE_ONLINE, fx.value("params.setup.configstatus"));
		assertEquals(CameraFixture.MODEL, fx.value("params.camera.model"));
		assertEquals("1.0.3.1", fx.value("params.camera.firmware"));
	}

	/**
	 * The AUTH bit is tested with a mask, so other comms bits may be set alongside it.
	 */
	@Test
	void wrongPasswordGivesTheAuthFlag() {
		fx.add(1, null);
		fx.config(CameraFixture.USER, "wrong");
		await("AUTH flag", () -> ((Integer) fx.value("params.comms.status") & CanonCameraDevice.COMMS_STATUS_AUTH_SET) != 0);
		assertEquals(CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, fx.value("params.connection.status"));
	}

	/**
	 * The scripted camera answers with a 404 status header. The device must keep retrying the
	 * stream, at least twice, and stay disconnected. A gain change must still be followed by a
	 * read of c.1.me.gain.
	 */
	@Test
	void cameraErrorsInTheStatusHeaderAreNotTakenAsSuccess() throws Exception {
		try (ScriptedCamera camera = new ScriptedCamera("404 Not found", false)) {
			fx.addAt(1, camera.getPort());
			await("stream retried", () -> camera.count("type=stream") >= 2);
			assertEquals(CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, fx.value("params.connection.status"));

			fx.set("paintbox.mastergain", 120);
			await("gain read back after the refusal", () -> camera.count("item=c.1.me.gain") > 0);
		}
	}

	/**
	 * This scripted camera holds the stream request until release is counted down. Closing the
	 * device while the request hangs and then releasing it must close the stream, and exactly one
	 * request must ever arrive.
	 */
	@Test
	void closingEndsAConnectThatIsStillPending() throws Exception {
		try (ScriptedCamera camera = new ScriptedCamera(null, true)) {
			fx.addAt(1, camera.getPort());
			await("stream requested", () -> camera.count("type=stream") == 1);
			fx.device.close();
			camera.release.countDown();
			await("stream closed", () -> camera.streamClosed);
			assertEquals(1, camera.requests.size());
		}
	}

	/**
	 * Replaces the fixture with one whose camera reports another model. The comms status must be
	 * exactly the WRONG_MODEL flag, while the connection status stays connected.
	 */
	@Test
	void anotherModelGivesWrongModel() throws Exception {
		fx.close();
		fx = new CameraFixture(dir, "EOS C300 Mark III");
		fx.add(1, null);
		fx.config(CameraFixture.USER, CameraFixture.PASSWORD);
		await("WRONG_MODEL flag", () -> fx.value("params.comms.status").equals(CanonCameraDevice.COMMS_STATUS_WRONG_MODEL_SET));
		assertEquals(CanonCameraDevice.CAMERA_STATUS_CONNECTED, fx.value("params.connection.status"));
	}

	/**
	 * After connect the values and constraints come from the camera: the first shutter preset is
	 * named 1/24 and the last has the value 2000, gain ranges over -60 to 540 as floats, and
	 * kelvin over 2000 to 15000.
	 */
	@Test
	void cameraStateArrivesInTheParams() {
		fx.connected();
		assertEquals(0, fx.value("paintbox.whitebalance.mode"));
		assertEquals(1, fx.value("paintbox.shutter.mode"));
		await("shutter value", () -> fx.value("paintbox.shutter.preset").equals(100));
		NamedChoice[] presets = ((ConstraintIntChoice) fx.param("paintbox.shutter.preset").getConstraint()).getChoices();
		assertEquals("1/24", presets[0].getName());
		assertEquals(2000, presets[presets.length - 1].getValue());
		ConstraintFloatRange gain = (ConstraintFloatRange) fx.param("paintbox.mastergain").getConstraint();
		assertEquals(-60f, gain.getMinval());
		assertEquals(540f, gain.getMaxval());
		ConstraintIntRange kelvin = (ConstraintIntRange) fx.param("paintbox.whitebalance.kelvin").getConstraint();
		assertEquals(2000, kelvin.getMinval());
		assertEquals(15000, kelvin.getMaxval());
	}

	/**
	 * 99999 lies outside the kelvin range of 2000 to 15000, so the device refuses it without
	 * sending it; the last assertion checks that no request contains it. 3200 is sent and then
	 * read back, which the log line with status 200 marks.
	 */
	@Test
	void aValidChangeReachesTheCameraAndAnInvalidOneIsNotSent() throws Exception {
		fx.connected();
		fx.set("paintbox.whitebalance.kelvin", 99999);
		fx.set("paintbox.whitebalance.kelvin", 3200);
		await("kelvin read back", () -> fx.cameraGot("info.cgi?item=c.1.wb.kelvin -> 200"));
		assertEquals("3200", fx.camera.getSetting("c.1.wb.kelvin"));
		assertEquals(3200, fx.value("paintbox.whitebalance.kelvin"));
		assertFalse(fx.cameraGot("99999"));
	}

	/**
	 * One gain step raises the camera's gain to 5. With the camera at the maximum of 540, a
	 * further step changes nothing, so the value is checked at once without waiting. Iris
	 * increment moves to 800, and at 280 a decrement stays put. Shutter steps go from 100 to 120
	 * and back again.
	 */
	@Test
	void stepsGoUpAndDownAndClampAtTheEnds() throws Exception {
		fx.connected();
		fx.set("paintbox.mastergain.inc", 1);
		await("gain up", () -> "5".equals(fx.camera.getSetting("c.1.me.gain")));
		fx.camera.setSetting("c.1.me.gain", "540");
		await("gain at max", () -> fx.value("paintbox.mastergain").equals(540));
		fx.set("paintbox.mastergain.inc", 1);
		assertEquals(540, fx.value("paintbox.mastergain"));

		fx.set("paintbox.iris.control.inc", 1);
		await("iris closed a stop", () -> "800".equals(fx.camera.getSetting("c.1.me.diaphragm")));
		fx.camera.setSetting("c.1.me.diaphragm", "280");
		await("iris open", () -> fx.value("paintbox.iris.control").equals(280));
		fx.set("paintbox.iris.control.dec", 1);
		assertEquals(280, fx.value("paintbox.iris.control"));

		fx.set("paintbox.shutter.inc", 1);
		await("shutter up", () -> "120".equals(fx.camera.getSetting("c.1.me.shutter")));
		fx.set("paintbox.shutter.dec", 1);
		await("shutter down", () -> "100".equals(fx.camera.getSetting("c.1.me.shutter")));
	}

	/**
	 * With white balance mode 5 the one-push trigger sends one_shot_a, with mode 6 it sends
	 * one_shot_b. The focus trigger sends its action even when set to 0.
	 */
	@Test
	void onePushTriggersSendTheirActions() throws Exception {
		fx.connected();
		fx.set("paintbox.whitebalance.mode", 5);
		fx.set("paintbox.whitebalance.onepush.trigger", 1);
		await("WB A", () -> fx.cameraGot("carried out c.1.wb.action one_shot_a"));
		fx.set("paintbox.whitebalance.mode", 6);
		fx.set("paintbox.whitebalance.onepush.trigger", 1);
		await("WB B", () -> fx.cameraGot("carried out c.1.wb.action one_shot_b"));
		fx.set("ptzjoystick.focus.onepush.trigger", 0);
		await("focus", () -> fx.cameraGot("carried out c.1.focus.action one_shot"));
	}

	/**
	 * The menu up and back params must reach the camera as the up and cancel commands.
	 */
	@Test
	void onScreenMenuReachesTheCamera() throws Exception {
		fx.connected();
		fx.set("onscreen.menu.on", 1);
		await("menu on", () -> "on".equals(fx.camera.getSetting("m.onscreen")));
		fx.set("onscreen.menu.type", 2);
		await("menu type", () -> "2".equals(fx.camera.getSetting("m.menu.type")));
		fx.set("onscreen.menu.up", 1);
		fx.set("onscreen.menu.back", 1);
		await("navigation", () -> fx.cameraGot("carried out cmd up") && fx.cameraGot("carried out cmd cancel"));
	}

	/**
	 * Each camera-side mode change must switch the access of the related controls. Auto iris locks
	 * the iris control. wb_a opens the one-push trigger and locks kelvin, and kelvin mode does the
	 * reverse. Clear scan locks preset, step and angle. Auto focus locks the focus trigger, and an
	 * on-screen menu opens its type.
	 */
	@Test
	void modesSetTheAccessOfTheirControls() {
		fx.connected();
		fx.camera.setSetting("c.1.me.diaphragm.mode", "auto");
		await("auto iris", () -> access("paintbox.iris.control") == READ_ONLY_ACCESS);
		fx.camera.setSetting("c.1.me.diaphragm.mode", "manual");
		await("manual iris", () -> access("paintbox.iris.control") == READ_WRITE_ACCESS);

		fx.camera.setSetting("c.1.wb", "wb_a");
		await("WB A mode", () -> access("paintbox.whitebalance.onepush.trigger") == READ_WRITE_ACCESS);
		assertEquals(READ_ONLY_ACCESS, access("paintbox.whitebalance.kelvin"));
		fx.camera.setSetting("c.1.wb", "kelvin");
		await("kelvin mode", () -> access("paintbox.whitebalance.kelvin") == READ_WRITE_ACCESS);
		assertEquals(READ_ONLY_ACCESS, access("paintbox.whitebalance.onepush.trigger"));

		fx.camera.setSetting("c.1.me.shutter.mode", "clearscan");
		await("clear scan mode", () -> access("paintbox.shutter.clearscan") == READ_WRITE_ACCESS);
		assertEquals(List.of(READ_ONLY_ACCESS, READ_ONLY_ACCESS, READ_ONLY_ACCESS),
				List.of(access("paintbox.shutter.preset"), access("paintbox.shutter.step"), access("paintbox.shutter.angle")));

		fx.camera.setSetting("c.1.focus", "auto");
		await("auto focus", () -> access("ptzjoystick.focus.mode") == READ_WRITE_ACCESS);
		assertEquals(READ_ONLY_ACCESS, access("ptzjoystick.focus.onepush.trigger"));

		fx.camera.setSetting("m.onscreen", "on");
		await("menu on", () -> access("onscreen.menu.type") == READ_WRITE_ACCESS);
	}

	/**
	 * Disconnect takes effect before set returns, so it is checked without await: the DISCONNECTED
	 * flag is set and the status is closed. Refresh must reconnect with a clear comms status. The
	 * log level goes back to INFO in finally, whether or not the assertions pass.
	 */
	@Test
	void operatorButtonsDisconnectRefreshAndSetTheLogLevel() throws Exception {
		fx.connected();
		fx.set("params.button.disconnect", 1);
		assertTrue(((Integer) fx.value("params.comms.status") & CanonCameraDevice.COMMS_STATUS_DISCONNECTED_SET) != 0);
		assertEquals(CanonCameraDevice.CAMERA_STATUS_CLOSED, fx.value("params.connection.status"));

		fx.set("params.button.refresh", 1);
		await("reconnected", () -> fx.value("params.comms.status").equals(0)
				&& fx.value("params.connection.status").equals(CanonCameraDevice.CAMERA_STATUS_CONNECTED));

		fx.set("params.log.level", CameraLogger.LogLevel.DEBUG.getValue());
		try {
			assertEquals(CameraLogger.LogLevel.DEBUG.getValue(), fx.device.getLogger().getLogLevel());
			assertEquals(4, fx.value("params.log.level"));
		} finally {
			fx.set("params.log.level", CameraLogger.LogLevel.INFO.getValue());
		}
	}

	/**
	 * A username of one space and an empty password are refused with their messages; a good login
	 * answers with an empty message and marks the device dirty until save. A new manager on the
	 * same file reads the saved login back, which shows save reached the file. A second removal
	 * returns false because the manager no longer holds the store, and after erasure the username
	 * reads back as empty.
	 */
	@Test
	void credentialsAreStoredSavedAndErased() throws Exception {
		fx.add(1, null);
		assertEquals("No username provided.", fx.config(" ", CameraFixture.PASSWORD));
		assertEquals("No password provided.", fx.config(CameraFixture.USER, ""));
		assertEquals("", fx.config(CameraFixture.USER, CameraFixture.PASSWORD));
		assertEquals(CameraFixture.USER, fx.value("params.setup.username"));
		assertTrue(fx.device.isDirty());
		await("connection", () -> fx.value("params.connection.status").equals(1));

		assertTrue(fx.device.save());
		assertFalse(fx.device.isDirty());
		ICameraStore reread = new CameraStoreManager(new FileSecurePreferences(fx.storage)).getCameraStore(fx.device);
		assertEquals(CameraFixture.USER, reread.getUsername());
		assertEquals(CameraFixture.PASSWORD, reread.getPassword());

		assertTrue(fx.frame.removeCameraStore(fx.device));
		assertFalse(fx.frame.removeCameraStore(fx.device));
		reread = new CameraStoreManager(new FileSecurePreferences(fx.storage)).getCameraStore(fx.device);
		assertEquals("", reread.getUsername());
	}

	/**
	 * Stopping the camera after connect must set the OFFLINE flag and leave the connection
	 * disconnected.
	 */
	@Test
	void losingTheCameraSetsTheOfflineFlag() {
		fx.connected();
		fx.camera.stop();
		await("OFFLINE flag", () -> ((Integer) fx.value("params.comms.status") & CanonCameraDevice.COMMS_STATUS_OFFLINE_SET) != 0);
		assertEquals(CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, fx.value("params.connection.status"));
	}

	/**
	 * The server serves objects 1, 2 and 245 but not 3. Every camera id listed here must have
	 * data, with types checked for 160, 500 and, on the server, 2; camera object 4 does not exist.
	 */
	@Test
	void devicesServeTheirUiResourcesById() throws Exception {
		Device server = fx.frame.getDevices().iterator().next();
		fx.add(1, null);
		for (int id : new int[] {1, 2, 245}) {
			assertNotNull(server.getExternalObject(id, false, false), "server object " + id);
		}
		assertEquals("xml", server.getExternalObject(2, false, false).getType());
		assertNull(server.getExternalObject(3, false, false));
		for (int id : new int[] {2, 3, 5, 160, 243, 244, 256, 257, 258, 259, 260, 261, 262, 500}) {
			ExternalObject object = fx.device.getExternalObject(id, false, false);
			assertTrue(object.getData().length > 0, "camera object " + id);
		}
		assertEquals("image-data", fx.device.getExternalObject(500, false, false).getType());
		assertEquals("file", fx.device.getExternalObject(160, false, false).getType());
		assertNull(fx.device.getExternalObject(4, false, false));
	}

	/**
	 * Snapshots pool threads before connecting, so the difference afterwards holds the threads
	 * this device's activity started. Reboot must build new param instances, end the old sender's
	 * scheduler threads and reconnect. refreshAll must open another stream. Closing the device
	 * returns the server's slot list to the single empty entry.
	 */
	@Test
	void rebootRefreshAndCloseReinitialiseOrLeaveTheSlots() throws Exception {
		Set<Thread> earlier = schedulerThreads();
		fx.connected();
		fx.set("paintbox.whitebalance.kelvin", 3200);
		await("kelvin read back", () -> fx.cameraGot("info.cgi?item=c.1.wb.kelvin -> 200"));
		Set<Thread> schedulers = schedulerThreads();
		schedulers.removeAll(earlier);
		assertFalse(schedulers.isEmpty());
		Param<?> before = fx.param("paintbox.mastergain");
		fx.device.reboot();
		assertNotSame(before, fx.param("paintbox.mastergain"));
		await("old sender's scheduler ended", () -> schedulers.stream().noneMatch(Thread::isAlive));
		assertTrue(fx.device.isInitialized());
		await("reconnected after reboot", () -> fx.value("params.connection.status").equals(1)
				&& fx.value("params.camera.name").equals("Stand-in camera"));

		long streams = fx.camera.getRequestLog().stream().filter(l -> l.endsWith("stream open")).count();
		fx.device.refreshAll();
		await("stream reopened", () -> fx.camera.getRequestLog().stream().filter(l -> l.endsWith("stream open")).count() > streams);

		Device server = fx.frame.getDevices().iterator().next();
		fx.device.close();
		await("slot left", () -> Arrays.equals(new Object[] {Map.of("id", "", "name", "")}, slots(server)));
	}
}
