/*
 * Tests the rules the jobs rest on, mostly on a device added at a port with no listener, so
 * nothing the camera sends interferes. Camera answers are fed as raw rows to the shared
 * CanonResponseProcessor, and values are set as reports. Then constraints, steps, validation and
 * status params are checked directly. The comms and sender tests connect first and then drive the
 * status setters or a second CanonCommandSender by hand.
 */
package com.tallarix.camera.canon.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.camera.canon.device.drivers.CanonCommandSender;
import com.tallarix.camera.canon.device.drivers.CanonHttpCommandResponse;
import com.tallarix.camera.canon.protocol.messageresponse.CanonResponseProcessor;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: status mapping, validation, steps and the handling of the camera's
 * answers.
 */
class CanonCameraRulesTest extends CameraTestSupport {

	/**
	 * Hands the rows to the shared processor as if the camera had sent them, with no network
	 * involved.
	 */
	private void camera(String... rows) {
		CanonResponseProcessor.getInstance().processResponse(fx.device, rows);
	}

	private void value(String oid, Object value) throws Exception {
		// Sets the value as a Report update, the way a value read from the camera arrives, so no
		// request is sent.
		fx.param(oid).setValue(fx.device, value, 0, Param.UpdateType.Report);
	}

	/**
	 * Returns the value the step command would send, or null when the param has no step command.
	 */
	private Object step(String oid, boolean up) {
		CanonCameraCommand command = fx.device.createParamIncrementCommand(oid, up);
		return command == null ? null : command.getValue();
	}

	private List<String> names(String oid) {
		return Arrays.stream(((ConstraintIntChoice) fx.param(oid).getConstraint()).getChoices())
				.map(NamedChoice::getName).toList();
	}

	private List<Number> range(String oid) {
		ConstraintNumberRange range = (ConstraintNumberRange) fx.param(oid).getConstraint();
		return List.of(range.getMinval().intValue(), range.getMaxval().intValue());
	}

	private boolean flag(int flag) {
		return ((Integer) fx.value("params.comms.status") & flag) != 0;
	}

	/**
	 * Each row sets a comms mask with both flags true and expects the connection status and config
	 * status listed. After that, setting offline on top of 0x18 must leave only the offline flag,
	 * and setting auth and then clearing offline must leave only auth.
	 */
	@Test
	void commsFlagsMapToConnectionAndConfigStatus() {
		fx.connected();
		int[][] cases = { // mask, connection status, config status
				{0x41, CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, CanonCameraDevice.CONFIG_STATE_OFFLINE},
				{0x60, CanonCameraDevice.CAMERA_STATUS_CLOSED, CanonCameraDevice.CONFIG_STATE_ONLINE},
				{0x08, CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, CanonCameraDevice.CONFIG_STATE_OFFLINE},
				{0x10, CanonCameraDevice.CAMERA_STATUS_DISCONNECTED, CanonCameraDevice.CONFIG_STATE_OFFLINE},
				{0x03, CanonCameraDevice.CAMERA_STATUS_CONNECTED, CanonCameraDevice.CONFIG_STATE_ONLINE},
		};
		for (int[] c : cases) {
			fx.device.setCommsStatus(c[0], true, true);
			assertEquals(c[1], fx.value("params.connection.status"), "mask " + c[0]);
			assertEquals(c[2], fx.value("params.setup.configstatus"), "mask " + c[0]);
		}
		fx.device.setCommsStatus(0x18, true, true);
		fx.device.setCommsOffline(true);
		assertEquals(CanonCameraDevice.COMMS_STATUS_OFFLINE_SET, fx.value("params.comms.status"));
		fx.device.setCommsAuth(true);
		fx.device.setCommsOffline(false);
		assertEquals(CanonCameraDevice.COMMS_STATUS_AUTH_SET, fx.value("params.comms.status"));
	}

	/**
	 * Choice 6 is accepted and 7 refused. Kelvin includes 15000 and refuses 1999 and an array
	 * value. Gain includes -60 and refuses 540.5. Iris 12345 and gain.inc -1 pass. A refused
	 * request leaves kelvin at 5600.
	 */
	@Test
	void validationFollowsEachConstraintKindAndSkipsExclusions() throws Exception {
		fx.addOffline(1);
		assertTrue(fx.device.validateParamChange(fx.param("paintbox.whitebalance.mode"), 6));
		assertFalse(fx.device.validateParamChange(fx.param("paintbox.whitebalance.mode"), 7));
		assertTrue(fx.device.validateParamChange(fx.param("paintbox.whitebalance.kelvin"), 15000));
		assertFalse(fx.device.validateParamChange(fx.param("paintbox.whitebalance.kelvin"), 1999));
		assertFalse(fx.device.validateParamChange(fx.param("paintbox.whitebalance.kelvin"), new Number[] {3200, 20000}));
		assertTrue(fx.device.validateParamChange(fx.param("paintbox.mastergain"), -60));
		assertFalse(fx.device.validateParamChange(fx.param("paintbox.mastergain"), 540.5f));
		assertTrue(fx.device.validateParamChange(fx.param("paintbox.iris.control"), 12345));
		assertTrue(fx.device.validateParamChange(fx.param("paintbox.mastergain.inc"), -1));

		fx.set("paintbox.whitebalance.kelvin", 1999);
		assertEquals(5600, fx.value("paintbox.whitebalance.kelvin"));
	}

	/**
	 * Mode steps stop at 6 going up and at 0 going down. Gain 7.6 is truncated to 7 and stepped by
	 * 5 to 12; 538 plus 5 clamps to 540, and -58 minus 5 clamps to -60. Kelvin stays at 15000, and
	 * gain.inc has no step, so the result is null.
	 */
	@Test
	void stepsClampAtTheEndsAndTruncateFloats() throws Exception {
		fx.addOffline(1);
		value("paintbox.whitebalance.mode", 6);
		assertEquals(6, step("paintbox.whitebalance.mode", true));
		assertEquals(5, step("paintbox.whitebalance.mode", false));
		value("paintbox.whitebalance.mode", 0);
		assertEquals(0, step("paintbox.whitebalance.mode", false));

		value("paintbox.mastergain", 7.6f);
		assertEquals(12, step("paintbox.mastergain", true));
		value("paintbox.mastergain", 538);
		assertEquals(540, step("paintbox.mastergain", true));
		value("paintbox.mastergain", -58);
		assertEquals(-60, step("paintbox.mastergain", false));

		value("paintbox.whitebalance.kelvin", 15000);
		assertEquals(15000, step("paintbox.whitebalance.kelvin", true));
		assertNull(step("paintbox.mastergain.inc", true));
	}

	/**
	 * With a duplicate key the first row wins, so the name is First, not Second. Both := and ==
	 * act as separators, and malformed rows do not stop later ones. An empty extended value reads
	 * as 0, and an unknown mode or out-of-range gain leaves the value at 0.
	 */
	@Test
	void responsesKeepTheFirstRowAndTakeBothSeparatorForms() throws Exception {
		fx.addOffline(1);
		camera("timestamp:=1", "c.1.name.utf8:=First", "c.1.name.utf8:=Second", "c.1.me.gain.extended==on",
				"no separator", "a=b=c", "c.1.nd.filter.extended:=");
		assertEquals("First", fx.value("params.camera.name"));
		assertEquals(1, fx.value("paintbox.mastergain.extended"));
		assertEquals(0, fx.value("paintbox.nd_filter.extended"));

		camera("c.1.wb:=no_such_mode", "c.1.me.gain:=9999");
		assertEquals(0, fx.value("paintbox.whitebalance.mode"));
		assertEquals(0, fx.value("paintbox.mastergain"));
	}

	/**
	 * A max alone keeps the current min, so -30 to 300. A non-numeric max is skipped while the min
	 * in the same batch applies, giving -40 to 300. A max equal to the min leaves the constraint
	 * object unchanged. A clearscan max alone gives 0 to 20000.
	 */
	@Test
	void rangesMergeMaxWithMinAndIgnoreBadBounds() throws Exception {
		fx.addOffline(1);
		camera("c.1.me.gain.min:=-30", "c.1.me.gain.max:=300");
		assertEquals(List.of(-30, 300), range("paintbox.mastergain"));

		camera("c.1.me.gain.max:=abc", "c.1.me.gain.min:=-40");
		assertEquals(List.of(-40, 300), range("paintbox.mastergain"));

		Constraint before = fx.param("paintbox.mastergain").getConstraint();
		camera("c.1.me.gain.max:=100", "c.1.me.gain.min:=100");
		assertSame(before, fx.param("paintbox.mastergain").getConstraint());

		camera("c.1.me.clearscan.max:=20000");
		assertEquals(List.of(0, 20000), range("paintbox.shutter.clearscan"));
	}

	/**
	 * Diaphragm, ND and shutter lists become the named choices asserted here. Unsupported white
	 * balance and shutter-mode entries are left out. A list with a non-number keeps the previous
	 * choices. A kelvin list becomes a range from its smallest to its largest value, 2500 to 9000.
	 */
	@Test
	void listsBecomeNamedChoicesOrRanges() throws Exception {
		fx.addOffline(1);
		camera("c.1.me.diaphragm.list:=65535,1100,280");
		assertEquals(List.of("Open", "11", "Closed"), names("paintbox.iris.control"));
		camera("c.1.nd.filter.list:=0,400,1600");
		assertEquals(List.of("Clear", "1/4", "1/16"), names("paintbox.nd_filter"));
		camera("c.1.me.shutter.list:=50,100");
		assertEquals(List.of("1/50", "1/100"), names("paintbox.shutter.preset"));
		camera("c.1.wb.list:=auto,manual,wb_c");
		assertEquals(List.of("Auto", "Manual"), names("paintbox.whitebalance.mode"));
		camera("c.1.me.shutter.mode.list:=off,speed,bulb");
		assertEquals(List.of("Off", "Speed"), names("paintbox.shutter.mode"));

		camera("c.1.me.shutter.list:=50,x");
		assertEquals(List.of("1/50", "1/100"), names("paintbox.shutter.preset"));
		camera("c.1.wb.kelvin.list:=5000,2500,9000");
		assertEquals(List.of(2500, 9000), range("paintbox.whitebalance.kelvin"));
	}

	/**
	 * Drives a second sender built on the connected device's settings and store. A 401 answer
	 * raises AUTH, and an IO failure raises OFFLINE but keeps keep-alive allowed. The same failure
	 * with the last flag true stops keep-alive, sets DISCONNECTED and makes the connection status
	 * closed.
	 */
	@Test
	void failedConnectsSetFlagsAndTheLastStopsKeepAlive() {
		fx.connected();
		CanonCommandSender sender = new CanonCommandSender(fx.device, fx.device.getConnectionSettings(),
				fx.device.getStore());
		CanonHttpCommandResponse refused = CanonHttpCommandResponse.getFailureResponse(
				CanonHttpCommandResponse.FAILURE_IO, "refused");

		sender.connectFailed(CanonHttpCommandResponse.getSuccessResponse(401, "Unauthorized", null), false);
		assertTrue(flag(CanonCameraDevice.COMMS_STATUS_AUTH_SET));
		sender.connectFailed(refused, false);
		assertTrue(flag(CanonCameraDevice.COMMS_STATUS_OFFLINE_SET));
		assertTrue(sender.canKeepAlive());

		sender.connectFailed(refused, true);
		assertFalse(sender.canKeepAlive());
		assertTrue(flag(CanonCameraDevice.COMMS_STATUS_DISCONNECTED_SET));
		assertEquals(CanonCameraDevice.CAMERA_STATUS_CLOSED, fx.value("params.connection.status"));
	}
}
