/*
 * Turns a single control or menu camera command into HTTP request objects by looking up the
 * command's OID string in a fixed table of adapters. Each adapter supplies the camera setting name
 * and converts the UI value into what the camera expects, and the request builder then formats a
 * control.cgi or menu.cgi path. The table is filled once in the constructor of the lazily created
 * shared instance and is only read afterwards.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.canon.protocol.CanonCommandType;
import com.tallarix.camera.canon.protocol.CanonProtocolAdapter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.HashMap;
import java.util.LinkedList;

public class CanonCommandGenerator implements ICanonMessageGenerator {
	
	/**
	 * Keyed by OID string; an OID that is missing here produces no request at all.
	 */
	private final HashMap<String, ICommandAdapter> adapterMap = new HashMap<>();
	private static CanonCommandGenerator instance;
	private CanonRequestBuilder requestBuilder;
	
	/**
	 * Created lazily under the class lock, so concurrent first callers all share one instance and
	 * one table.
	 */
	public static synchronized CanonCommandGenerator getInstance() {
		if (instance == null) {
			instance = new CanonCommandGenerator();
		}
		return instance;
	}
	
	protected CanonCommandGenerator() {
		// Both the builder and the table are set here, so generateCommands can be used as soon as
		// getInstance returns.
		this.requestBuilder = CanonRequestBuilder.getInstance();
		populateMap();
	}

	/**
	 * Generates the control or menu requests that change the parameter of the given command.
	 * 
	 * @throws MessageHandlerException 
	 */
	@Override
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand command) throws MessageHandlerException {
		// Wrapped in a one-element array, so the loop produces zero or one request and the result
		// holds at most one entry.
		CanonCameraCommand[] commandsToRequest = new CanonCameraCommand[] {command};
		LinkedList<CanonCameraParamChangeRequest> reqList = new LinkedList<>();
		for (CanonCameraCommand cmd : commandsToRequest) {
			ICommandAdapter adapter = this.adapterMap.get(cmd.getOidString());
			if (adapter != null) {
				String cmdUrl = "";
				// Only the Control and Menu types build a path; Info, Meta or any other type
				// leaves cmdUrl empty, and no request is made.
				switch(command.getType()) {
				case Control:
					// Example: paintbox.whitebalance.kelvin with value 5600 passes unchanged
					// through BaseCommandAdapter and gives control.cgi?c.1.wb.kelvin=5600.
					cmdUrl = requestBuilder.getControlUrl(adapter.getCamSetting(), adapter.getApiValue(cmd.getValue()));
					break;
				case Menu:
					cmdUrl = requestBuilder.getMenuUrl(adapter.getCamSetting(), adapter.getApiValue(cmd.getValue()));
					break;
				default:
					break;
				}
				
				// Empty when the type is not handled or the converted value is null, for example
				// when a StrCommandAdapter's converter has no string for the UI value.
				if (!cmdUrl.isEmpty()) {
					CanonCameraParamChangeRequest req = CanonCameraParamChangeRequest.getRequestForCommand(cmd.getOidString(), cmdUrl);
					reqList.add(req);
				}
			}
		}
		
		// An OID without an adapter yields an empty array, never null.
		return reqList.toArray(new CanonCameraParamChangeRequest[reqList.size()]);
	}
	
	
	/**
	 * Runs once from the constructor and reads its converters from the shared CanonProtocolAdapter
	 * instance.
	 */
	protected void populateMap() {
		CanonProtocolAdapter protocolAdapter = CanonProtocolAdapter.getInstance();
		//Control
		this.adapterMap.put("params.camera.name", new BaseCommandAdapter("c.1.name.utf8"));
		// String-valued settings use StrCommandAdapter, which maps the integer UI value through a
		// converter to the camera's string; plain numeric or text settings pass through
		// BaseCommandAdapter.
		this.adapterMap.put("paintbox.whitebalance.mode", new StrCommandAdapter("c.1.wb", protocolAdapter.getWbModeConverter()));
		this.adapterMap.put("paintbox.whitebalance.kelvin", new BaseCommandAdapter("c.1.wb.kelvin"));
		this.adapterMap.put("paintbox.whitebalance.onepush.trigger", new StrCommandAdapter("c.1.wb.action", protocolAdapter.getWbActionConverter()));
		this.adapterMap.put("paintbox.mastergain", new BaseCommandAdapter("c.1.me.gain"));
		this.adapterMap.put("paintbox.mastergain.extended", new StrCommandAdapter("c.1.me.gain.extended", protocolAdapter.getOnOffConverter())); 
		this.adapterMap.put("paintbox.shutter.mode", new StrCommandAdapter("c.1.me.shutter.mode", protocolAdapter.getShutterModeConverter()));
		this.adapterMap.put("paintbox.shutter.preset", new BaseCommandAdapter("c.1.me.shutter"));
		this.adapterMap.put("paintbox.shutter.angle", new BaseCommandAdapter("c.1.me.angle"));
		this.adapterMap.put("paintbox.shutter.clearscan", new BaseCommandAdapter("c.1.me.clearscan"));
		this.adapterMap.put("paintbox.shutter.step", new BaseCommandAdapter("c.1.me.shutter.increment"));
		this.adapterMap.put("paintbox.nd_filter", new BaseCommandAdapter("c.1.nd.filter"));
		this.adapterMap.put("paintbox.nd_filter.extended", new StrCommandAdapter("c.1.nd.filter.extended", protocolAdapter.getOnOffConverter()));
		this.adapterMap.put("paintbox.iris.control", new BaseCommandAdapter("c.1.me.diaphragm"));
		this.adapterMap.put("paintbox.iris.auto_on", new StrCommandAdapter("c.1.me.diaphragm.mode", protocolAdapter.getAutoManualConverter()));
		this.adapterMap.put("paintbox.iris.step", new BaseCommandAdapter("c.1.me.diaphragm.increment"));
		this.adapterMap.put("paintbox.black.master_black", new BaseCommandAdapter("c.1.blacklevel"));
		this.adapterMap.put("paintbox.black.r", new BaseCommandAdapter("c.1.blacklevel.red"));
		this.adapterMap.put("paintbox.black.b", new BaseCommandAdapter("c.1.blacklevel.blue"));
		this.adapterMap.put("paintbox.whitebalance.gain.r", new BaseCommandAdapter("c.1.wb.shift.rgain"));
		this.adapterMap.put("paintbox.whitebalance.gain.b", new BaseCommandAdapter("c.1.wb.shift.bgain"));
		this.adapterMap.put("ptzjoystick.focus.auto_on", new StrCommandAdapter("c.1.focus", protocolAdapter.getAutoManualConverter()));
		this.adapterMap.put("ptzjoystick.focus.mode", new StrCommandAdapter("c.1.focus.auto", protocolAdapter.getFocusModeConverter()));
		this.adapterMap.put("ptzjoystick.focus.onepush.trigger", new StrCommandAdapter("c.1.focus.action", protocolAdapter.getFocusActionConverter()));
		this.adapterMap.put("ptzjoystick.focus.smart_af", new StrCommandAdapter("c.1.focus.detect", protocolAdapter.getTrackingModeConverter()));
		
		//Menu
		this.adapterMap.put("onscreen.menu.on", new StrCommandAdapter("onscreen", protocolAdapter.getOnOffConverter()));
		this.adapterMap.put("onscreen.menu.type", new BaseCommandAdapter("type"));
		// All navigation entries share the cmd setting and ignore the UI value, so
		// onscreen.menu.back sends menu.cgi?cmd=cancel.
		this.adapterMap.put("onscreen.menu.up", new ActionCommandAdapter("cmd", "up"));
		this.adapterMap.put("onscreen.menu.down", new ActionCommandAdapter("cmd", "down"));
		this.adapterMap.put("onscreen.menu.left", new ActionCommandAdapter("cmd", "left"));
		this.adapterMap.put("onscreen.menu.right", new ActionCommandAdapter("cmd", "right"));
		this.adapterMap.put("onscreen.menu.enter", new ActionCommandAdapter("cmd", "enter"));
		this.adapterMap.put("onscreen.menu.back", new ActionCommandAdapter("cmd", "cancel"));
		
	}
}
