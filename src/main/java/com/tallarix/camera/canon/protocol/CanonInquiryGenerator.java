/*
 * Turns one camera message into at most one info query request for a Canon camera. A map built
 * once in the constructor links each OID string to the camera parameter name to query.
 * generateCommands looks that name up, asks the shared CanonRequestBuilder for an info URL and
 * wraps it as an inquiry request. Unlike CanonCommandGenerator, it uses neither the message type
 * nor its value.
 */
package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.common.canon.device.drivers.ICanonCameraParamChangeRequest;
import com.tallarix.camera.common.canon.protocol.messagegenerator.CanonRequestBuilder;
import com.tallarix.camera.common.protocol.MessageHandlerException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Utilized to generate commands to send a particular setting request to the camera.
 *
 */
public class CanonInquiryGenerator implements ICanonMessageGenerator {

	/**
	 * Maps OID strings to camera parameter names; filled by populateMap during construction and
	 * only read afterwards.
	 */
	private final HashMap<String, String> oidMap = new HashMap<String, String>();
	private static CanonInquiryGenerator instance;
	private CanonRequestBuilder requestBuilder;
	
	/**
	 * @return CanonInquiryGenerator singleton instance.
	 */
	public synchronized static CanonInquiryGenerator getInstance() {
		// Synchronized so that concurrent first calls share one instance.
		if (instance == null) {
			instance = new CanonInquiryGenerator();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	protected CanonInquiryGenerator() {
		requestBuilder = CanonRequestBuilder.getInstance();
		populateMap();
	}

	/**
	 * Generates the Inquiry command for the provided device message.
	 * 
	 * @param deviceMsg - A Ross camera message for inquiry.
	 * @return The list of requests required to send the message to the Canon camera.
	 * @throws MessageHandlerException The device message didn't contain the required data.
	 */
	@Override
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand deviceMsg) throws MessageHandlerException {
		// One-element array: the loop runs once and at most one request is returned.
		CanonCameraCommand[] commandsToRequest = new CanonCameraCommand[] { deviceMsg };
		LinkedList<ICanonCameraParamChangeRequest> reqList = new LinkedList<ICanonCameraParamChangeRequest>();

		for (CanonCameraCommand cmd : commandsToRequest) {
			// Unknown OIDs are skipped, giving an empty array.
			String camParam = oidMap.get(cmd.getOidString());

			if (camParam != null) {
				// The parameter name is passed as a single array element even when it holds
				// several comma-separated names, as for the all OID.
				String cmdUrl = requestBuilder.getInfoUrl(new String[] {camParam});
				// An empty URL from the builder yields no request.
				if (!cmdUrl.isEmpty()) {
					ICanonCameraParamChangeRequest req = CanonCameraParamChangeRequest.getRequestForInquiry(cmd.getOidString(), cmdUrl);
					reqList.add(req);
				}
			}
		}

		return reqList.toArray(new CanonCameraParamChangeRequest[reqList.size()]);
	}

	/**
	 * Loads the mapping of OIDs to camera settings into the oid map.
	 */
	protected void populateMap() {
		// The all OID sends the comma-joined string s,c,m,f as one parameter; params.camera.model,
		// firmware and protocol below can be queried but have no entry in CanonCommandGenerator.
		oidMap.put("all", "s,c,m,f");
		oidMap.put("params.camera.model", "s.hardware");
		oidMap.put("params.camera.firmware", "s.firmware");
		oidMap.put("params.camera.protocol", "s.protocol");
		oidMap.put("params.camera.name", "c.1.name.utf8");
		oidMap.put("paintbox.whitebalance.mode", "c.1.wb");
		oidMap.put("paintbox.whitebalance.kelvin", "c.1.wb.kelvin");
		oidMap.put("paintbox.mastergain", "c.1.me.gain");
		oidMap.put("paintbox.mastergain.extended", "c.1.me.gain.extended");
		oidMap.put("paintbox.shutter.mode", "c.1.me.shutter.mode");
		oidMap.put("paintbox.shutter.preset", "c.1.me.shutter");
		oidMap.put("paintbox.shutter.angle", "c.1.me.angle");
		oidMap.put("paintbox.shutter.clearscan", "c.1.me.clearscan");
		oidMap.put("paintbox.shutter.step", "c.1.me.shutter.increment");
		oidMap.put("paintbox.nd_filter", "c.1.nd.filter");
		oidMap.put("paintbox.nd_filter.extended", "c.1.nd.filter.extended");
		oidMap.put("paintbox.iris.control", "c.1.me.diaphragm");
		oidMap.put("paintbox.iris.auto_on", "c.1.me.diaphragm.mode");
		oidMap.put("paintbox.iris.step", "c.1.me.diaphragm.increment");
		oidMap.put("paintbox.black.master_black", "c.1.blacklevel");
		oidMap.put("paintbox.black.r", "c.1.blacklevel.red");
		oidMap.put("paintbox.black.b", "c.1.blacklevel.blue");
		oidMap.put("paintbox.whitebalance.gain.r", "c.1.wb.shift.rgain");
		oidMap.put("paintbox.whitebalance.gain.b", "c.1.wb.shift.bgain");
		oidMap.put("ptzjoystick.focus.auto_on", "c.1.focus");
		oidMap.put("ptzjoystick.focus.mode", "c.1.focus.auto");
		oidMap.put("ptzjoystick.focus.smart_af", "c.1.focus.detect");
		// The menu OIDs query m.-prefixed names, while CanonCommandGenerator sets them through the
		// bare names onscreen and type.
		oidMap.put("onscreen.menu.on", "m.onscreen");
		oidMap.put("onscreen.menu.type", "m.menu.type");
	}
}
