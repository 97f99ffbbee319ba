/*
 * Turns one camera command message into at most one URL-based parameter change request for a Canon
 * camera. A map built once in the constructor links each OID string to an ICommandAdapter that
 * names the camera settings and converts the value. generateCommands looks the OID up, asks the
 * shared CanonRequestBuilder for a control or menu URL according to the message type, and wraps
 * that URL in a request. The instance is a lazily created singleton, and the map is only read
 * after construction.
 */
package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.common.canon.device.drivers.ICanonCameraParamChangeRequest;
import com.tallarix.camera.common.canon.protocol.messagegenerator.ActionCommandAdapter;
import com.tallarix.camera.common.canon.protocol.messagegenerator.BaseCommandAdapter;
import com.tallarix.camera.common.canon.protocol.messagegenerator.CanonRequestBuilder;
import com.tallarix.camera.common.canon.protocol.messagegenerator.ICommandAdapter;
import com.tallarix.camera.common.protocol.MessageHandlerException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Utilized to generate commands to send a particular setting to the camera.
 *
 */
public class CanonCommandGenerator implements ICanonMessageGenerator {

	/**
	 * Keyed by the OID string of incoming commands; filled by populateMap during construction and
	 * only read afterwards, so every caller of the singleton shares it.
	 */
	private final HashMap<String, ICommandAdapter> adapterMap = new HashMap<String, ICommandAdapter>();
	private static CanonCommandGenerator instance;
	private CanonRequestBuilder requestBuilder;
	
	/**
	 * @return CanonCommandGenerator singleton instance.
	 */
	public synchronized static CanonCommandGenerator getInstance() {
		// The synchronized method makes concurrent first calls create a single instance.
		if (instance == null) {
			instance = new CanonCommandGenerator();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	protected CanonCommandGenerator() {
		// populateMap is overridable and called from the constructor, so a subclass override runs
		// before that subclass's own field initializers.
		requestBuilder = CanonRequestBuilder.getInstance();
		populateMap();
	}

	/**
	 * Generates the list of commands for the provided device message.
	 * 
	 * @param deviceMsg - A Ross camera message for commands.
	 * @return The list of requests required to send the message to the Canon camera.
	 * @throws MessageHandlerException The device message didn't contain the required data.
	 */
	@Override
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand deviceMsg) throws MessageHandlerException {
		// The message is wrapped in a one-element array, so the loop runs once and the result
		// holds zero or one request.
		CanonCameraCommand[] commandsToRequest = new CanonCameraCommand[] { deviceMsg };
		LinkedList<ICanonCameraParamChangeRequest> reqList = new LinkedList<ICanonCameraParamChangeRequest>();

		for (CanonCameraCommand cmd : commandsToRequest) {
			// An OID with no map entry is skipped, so the method returns an empty array rather
			// than throwing.
			ICommandAdapter adapter = adapterMap.get(cmd.getOidString());

			if (adapter != null) {
				String cmdUrl;
				// The type is read from deviceMsg, which is the same object as cmd here; Control
				// and Menu pick different URL forms, and any other type falls to an empty URL.
				switch (deviceMsg.getType()) {
				case Control:
					// The adapter supplies the camera setting names and the API values derived
					// from the command value, and the builder forms the URL from both.
					cmdUrl = requestBuilder.getControlUrl(adapter.getCamSettings(), 
							adapter.getApiValues(cmd.getValue()));
					break;
				case Menu:
					cmdUrl = requestBuilder.getMenuUrl(adapter.getCamSettings(), 
							adapter.getApiValues(cmd.getValue()));
					break;
				default:
					cmdUrl = "";
					break;
				}
				// An empty URL, from the default branch or from the builder, produces no request.
				if (!cmdUrl.isEmpty()) {
					ICanonCameraParamChangeRequest req = CanonCameraParamChangeRequest.getRequestForCommand(cmd.getOidString(), cmdUrl);
					reqList.add(req);
				}
			}
		}

		// The list is typed by the interface but copied into a CanonCameraParamChangeRequest
		// array, so every element must be that class or toArray throws ArrayStoreException.
		return reqList.toArray(new CanonCameraParamChangeRequest[reqList.size()]);
	}

	/**
	 * Loads all adapters into the command adapter map.
	 */
	protected void populateMap() {
		// CanonResponseProcessor obtains its converters from the same getters on this singleton
		// when decoding replies.
		CanonProtocolAdapter protocolAdapter = CanonProtocolAdapter.getInstance();
		
		// BaseCommandAdapter entries take only a camera setting name, StrCommandAdapter entries
		// add a converter; the OID keys match CanonInquiryGenerator's except the trigger and menu
		// navigation entries, which have no inquiry.
		adapterMap.put("params.camera.name", new BaseCommandAdapter("c.1.name.utf8"));
		adapterMap.put("paintbox.whitebalance.mode", new StrCommandAdapter("c.1.wb", protocolAdapter.getWbModeConverter()));
		adapterMap.put("paintbox.whitebalance.kelvin", new BaseCommandAdapter("c.1.wb.kelvin"));
		adapterMap.put("paintbox.whitebalance.onepush.trigger", new StrCommandAdapter("c.1.wb.action", protocolAdapter.getWbActionConverter()));
		adapterMap.put("paintbox.mastergain", new BaseCommandAdapter("c.1.me.gain"));
		adapterMap.put("paintbox.mastergain.extended", new StrCommandAdapter("c.1.me.gain.extended", protocolAdapter.getOnOffConverter()));
		adapterMap.put("paintbox.shutter.mode", new StrCommandAdapter("c.1.me.shutter.mode", protocolAdapter.getShutterModeConverter()));
		adapterMap.put("paintbox.shutter.preset", new BaseCommandAdapter("c.1.me.shutter"));
		adapterMap.put("paintbox.shutter.angle", new BaseCommandAdapter("c.1.me.angle"));
		adapterMap.put("paintbox.shutter.clearscan", new BaseCommandAdapter("c.1.me.clearscan"));
		adapterMap.put("paintbox.shutter.step", new BaseCommandAdapter("c.1.me.shutter.increment"));
		adapterMap.put("paintbox.nd_filter", new BaseCommandAdapter("c.1.nd.filter"));
		adapterMap.put("paintbox.nd_filter.extended", new StrCommandAdapter("c.1.nd.filter.extended", protocolAdapter.getOnOffConverter()));
		adapterMap.put("paintbox.iris.control", new BaseCommandAdapter("c.1.me.diaphragm"));
		adapterMap.put("paintbox.iris.auto_on", new StrCommandAdapter("c.1.me.diaphragm.mode", protocolAdapter.getAutoManualConverter()));
		adapterMap.put("paintbox.iris.step", new BaseCommandAdapter("c.1.me.diaphragm.increment"));
		adapterMap.put("paintbox.black.master_black", new BaseCommandAdapter("c.1.blacklevel"));
		adapterMap.put("paintbox.black.r", new BaseCommandAdapter("c.1.blacklevel.red"));
		adapterMap.put("paintbox.black.b", new BaseCommandAdapter("c.1.blacklevel.blue"));
		adapterMap.put("paintbox.whitebalance.gain.r", new BaseCommandAdapter("c.1.wb.shift.rgain"));
		adapterMap.put("paintbox.whitebalance.gain.b", new BaseCommandAdapter("c.1.wb.shift.bgain"));
		adapterMap.put("ptzjoystick.focus.auto_on", new StrCommandAdapter("c.1.focus", protocolAdapter.getAutoManualConverter()));
		adapterMap.put("ptzjoystick.focus.mode", new StrCommandAdapter("c.1.focus.auto", protocolAdapter.getFocusModeConverter()));
		adapterMap.put("ptzjoystick.focus.onepush.trigger", new StrCommandAdapter("c.1.focus.action", protocolAdapter.getFocusActionConverter()));
		adapterMap.put("ptzjoystick.focus.smart_af", new StrCommandAdapter("c.1.focus.detect", protocolAdapter.getTrackingModeConverter()));
		// The onscreen menu entries use bare setting names without the c.1. prefix, while the
		// inquiry map reads them as m.onscreen and m.menu.type.
		adapterMap.put("onscreen.menu.on", new StrCommandAdapter("onscreen", protocolAdapter.getOnOffConverter()));
		adapterMap.put("onscreen.menu.type", new BaseCommandAdapter("type"));
		// Each navigation OID shares the setting name cmd and differs only by the fixed string
		// given to its ActionCommandAdapter; back is paired with cancel.
		adapterMap.put("onscreen.menu.up", new ActionCommandAdapter("cmd", "up"));
		adapterMap.put("onscreen.menu.down", new ActionCommandAdapter("cmd", "down"));
		adapterMap.put("onscreen.menu.left", new ActionCommandAdapter("cmd", "left"));
		adapterMap.put("onscreen.menu.right", new ActionCommandAdapter("cmd", "right"));
		adapterMap.put("onscreen.menu.enter", new ActionCommandAdapter("cmd", "enter"));
		adapterMap.put("onscreen.menu.back", new ActionCommandAdapter("cmd", "cancel"));
	}
}
