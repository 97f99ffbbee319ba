/*
 * Turns a single camera command into an info.cgi query for the parameter behind its OID, whatever
 * the command's type. The OID is looked up in a fixed table of camera item names, which is filled
 * once when the lazily created shared instance is built; unknown OIDs produce an empty array.
 * Unlike the command table, no value conversion happens, since only the item name goes into the
 * query.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.HashMap;
import java.util.LinkedList;

public class CanonInquiryGenerator implements ICanonMessageGenerator {
	
	/**
	 * Maps OID strings to camera item names; a single value may list several items separated by
	 * commas.
	 */
	private final HashMap<String, String> oidMap = new HashMap<>();
	private static CanonInquiryGenerator instance;
	private CanonRequestBuilder requestBuilder;
	
	public static synchronized CanonInquiryGenerator getInstance() {
		if (instance == null) {
			instance = new CanonInquiryGenerator();
		}
		return instance;
	}
	
	protected CanonInquiryGenerator() {
		this.requestBuilder = CanonRequestBuilder.getInstance();
		populateMap();
	}

	/**
	 * Generates the info requests that query the parameter of the given command.
	 * 
	 * @throws MessageHandlerException 
	 */
	@Override
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand command) throws MessageHandlerException {
		CanonCameraCommand[] commandsToRequest = new CanonCameraCommand[] {command};
		LinkedList<CanonCameraParamChangeRequest> reqList = new LinkedList<>();
		for (CanonCameraCommand cmd : commandsToRequest) {
			String camParam = this.oidMap.get(cmd.getOidString());
			if (camParam != null) {
				// The single item is wrapped in an array, so params.camera.model gives
				// info.cgi?item=s.hardware.
				String cmdUrl = requestBuilder.getInfoUrl(new String[] {camParam});
				if (!cmdUrl.isEmpty()) {
					CanonCameraParamChangeRequest req = CanonCameraParamChangeRequest.getRequestForInquiry(cmd.getOidString(), cmdUrl);
					reqList.add(req);
				}
			}
		}
		
		// Returns at most one request, and never null.
		return reqList.toArray(new CanonCameraParamChangeRequest[reqList.size()]);
	}
	
	
	protected void populateMap() {
		// The all entry requests several item groups at once, giving info.cgi?item=s,c,m,f.
		oidMap.put("all", "s,c,m,f");
		oidMap.put("params.camera.model", "s.hardware");
		oidMap.put("params.camera.firmware", "s.firmware");
		oidMap.put("params.camera.protocol", "s.protocol");

		//Control
		this.oidMap.put("params.camera.name", "c.1.name.utf8");
		this.oidMap.put("paintbox.whitebalance.mode", "c.1.wb");
		this.oidMap.put("paintbox.whitebalance.kelvin", "c.1.wb.kelvin");
		this.oidMap.put("paintbox.mastergain", "c.1.me.gain");
		this.oidMap.put("paintbox.mastergain.extended", "c.1.me.gain.extended"); 
		this.oidMap.put("paintbox.shutter.mode", "c.1.me.shutter.mode");
		this.oidMap.put("paintbox.shutter.preset", "c.1.me.shutter");
		this.oidMap.put("paintbox.shutter.angle", "c.1.me.angle");
		this.oidMap.put("paintbox.shutter.clearscan", "c.1.me.clearscan");
		this.oidMap.put("paintbox.shutter.step", "c.1.me.shutter.increment");
		this.oidMap.put("paintbox.nd_filter", "c.1.nd.filter");
		this.oidMap.put("paintbox.nd_filter.extended", "c.1.nd.filter.extended");
		this.oidMap.put("paintbox.iris.control", "c.1.me.diaphragm");
		this.oidMap.put("paintbox.iris.auto_on", "c.1.me.diaphragm.mode");
		this.oidMap.put("paintbox.iris.step", "c.1.me.diaphragm.increment");
		this.oidMap.put("paintbox.black.master_black", "c.1.blacklevel");
		this.oidMap.put("paintbox.black.r", "c.1.blacklevel.red");
		this.oidMap.put("paintbox.black.b", "c.1.blacklevel.blue");
		this.oidMap.put("paintbox.whitebalance.gain.r", "c.1.wb.shift.rgain");
		this.oidMap.put("paintbox.whitebalance.gain.b", "c.1.wb.shift.bgain");
		// Trigger OIDs from the command table, such as the focus and white balance onepush
		// triggers, are absent here and yield no query.
		this.oidMap.put("ptzjoystick.focus.auto_on", "c.1.focus");
		this.oidMap.put("ptzjoystick.focus.mode", "c.1.focus.auto");
		this.oidMap.put("ptzjoystick.focus.smart_af", "c.1.focus.detect");
		
		//Menu
		this.oidMap.put("onscreen.menu.on", "m.onscreen");
		this.oidMap.put("onscreen.menu.type", "m.menu.type");
	}
}
