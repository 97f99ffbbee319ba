/*
 * Runs a console host for the camera plug-in. main opens file-backed secure storage at the first
 * argument's path, or a default under target, and builds one CanonCameraFrame on a
 * CameraStoreManager over it. It then reads standard input one line at a time. Each non-blank line
 * is trimmed, split on whitespace and passed to run, which handles add itself and otherwise
 * dispatches to one call on the open device in the given slot. Any exception is caught per line
 * and printed, so a bad line never ends the loop.
 */
package com.tallarix.camera.canon.example;

import com.tallarix.camera.canon.device.CameraStoreManager;
import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.device.CanonCameraFrame;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.stubs.FileSecurePreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Does the host program's part for the plug-in, and no more: it opens the secure storage, builds
 * the frame, and turns each line an operator types into one host call on a device.
 */
public class CameraHostExample {

	/**
	 * Printed at start, for a line of fewer than two words and after an unknown command; angle
	 * brackets mark positional words and square brackets optional ones.
	 */
	private static final String USAGE = "Commands: add <slot> <address> <port> [<name>] | set <slot> <oid> <value>"
			+ " | config <slot> <username> <password> | show <slot> [<oid prefix>] | object <slot> <id>"
			+ " | save <slot> | reboot <slot> | remove <slot> | quit";

	private final CanonCameraFrame frame;

	public CameraHostExample(CanonCameraFrame frame) {
		this.frame = frame;
	}

	public static void main(String[] args) throws Exception {
		Path storage = Path.of(args.length > 0 ? args[0] : "target/secure-storage.properties");
		CanonCameraFrame frame = new CanonCameraFrame(new CameraStoreManager(new FileSecurePreferences(storage)));
		CameraHostExample host = new CameraHostExample(frame);
		System.out.println("Frame " + frame.getPrimaryIdentifier() + " started; logins are kept in " + storage);
		System.out.println(USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop ends at end of input, where readLine returns null, or on a line that is quit
		// once trimmed; quit needs no slot, so it never reaches run's word-count check.
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			if (!line.isBlank()) {
				try {
					// Trimming before the split keeps a leading space from producing an empty
					// first word, so "  set  1 x 5" gives four words.
					host.run(line.trim().split("\\s+"));
				} catch (Exception e) {
					// Catches whatever run throws, such as a NumberFormatException for a
					// non-numeric slot or an ArrayIndexOutOfBoundsException for missing arguments,
					// and goes on to the next line.
					System.out.println("Failed: " + e);
				}
			}
		}
		// The plug-in's sender keeps a scheduler thread alive, so the host ends the process.
		System.exit(0);
	}

	private void run(String[] words) throws Exception {
		if (words.length < 2) {
			System.out.println(USAGE);
			return;
		}
		// The slot is parsed before the command is matched, so every command, add included, needs
		// a numeric second word.
		int slot = Integer.parseInt(words[1]);
		if (words[0].equals("add")) {
			add(slot, words);
			return;
		}
		// Every command except add needs an open device in the slot; findDevice skips closed
		// devices.
		Device device = findDevice(slot);
		if (device == null) {
			System.out.println("No device in slot " + slot + ".");
			return;
		}
		switch (words[0]) {
		case "set":
			set(device, words[2], words[3]);
			break;
		case "config":
			config(device, words[2], words[3]);
			break;
		case "show":
			// With no prefix, show passes the empty string, which every OID starts with, so every
			// param is listed.
			show(device, words.length > 2 ? words[2] : "");
			break;
		case "object":
			ExternalObject object = device.getExternalObject(Integer.parseInt(words[2]), false, false);
			System.out.println(object == null ? "No object " + words[2] + "."
					: "Object " + words[2] + ": " + object.getType() + ", " + object.getData().length + " bytes");
			break;
		case "save":
			// save and remove cast to CanonCameraDevice; if the device in the slot is another
			// class, the ClassCastException is printed by main.
			System.out.println(((CanonCameraDevice) device).save() ? "Saved." : "Not saved.");
			break;
		case "reboot":
			device.reboot();
			System.out.println("Rebooted slot " + slot + ".");
			break;
		case "remove":
			// The device is closed before its store is removed, so findDevice no longer returns it
			// and the slot counts as free for a later add.
			device.close();
			boolean erased = frame.removeCameraStore((CanonCameraDevice) device);
			System.out.println("Removed slot " + slot + (erased ? "; its login is erased." : "."));
			break;
		default:
			System.out.println("Unknown command " + words[0] + ". " + USAGE);
		}
	}

	/**
	 * Scans the frame's devices and returns the first open one in the slot; null means the slot is
	 * free, which add requires.
	 */
	private Device findDevice(int slot) {
		for (Device device : frame.getDevices()) {
			if (!device.isClosed() && device.getSlot() == slot) {
				return device;
			}
		}
		return null;
	}

	private void add(int slot, String[] words) {
		if (findDevice(slot) != null) {
			System.out.println("Slot " + slot + " is in use.");
			return;
		}
		String address = words[2];
		String port = words[3];
		ConnectionSettings settings = new ConnectionSettings(new String[][] {
				{"node-id", address + ":" + port}, {"address", address}, {"port", port},
				{CanonCameraDevice.CAMSETTING_SLOT, String.valueOf(slot)}});
		if (words.length > 4) {
			settings.setPersistentSetting("node-name", String.join(" ", Arrays.copyOfRange(words, 4, words.length)));
		}
		// The tests show the frame refuses an address and port that an existing camera already
		// uses, and a port that is not a number.
		if (!frame.validateNewDevice(settings)) {
			System.out.println("Camera at " + address + ":" + port + " refused.");
			return;
		}
		// No reference is kept here; later commands reach the device only through
		// frame.getDevices. A device that could not start is reported as closed.
		CanonCameraDevice device = new CanonCameraDevice(slot, frame, settings);
		System.out.println(device.isClosed() ? "Camera in slot " + slot + " failed to start."
				: "Added camera " + device.getDeviceName() + " in slot " + slot + ".");
	}

	private void set(Device device, String oid, String text) throws Exception {
		Param<?> param = device.locateParam(oid);
		if (param == null) {
			System.out.println("No param " + oid + ".");
			return;
		}
		Object value;
		try {
			// Text that parses as an int is sent as an Integer and anything else as the String
			// itself, so "3200" becomes 3200 while "7.5" stays text.
			value = Integer.valueOf(text);
		} catch (NumberFormatException e) {
			value = text;
		}
		// The value printed afterwards is what the param holds now; the tests show a refused
		// change leaves the old value in place.
		device.requestParamChange(param, 0, value);
		System.out.println("Requested " + oid + " = " + value + "; now " + param.getValue(0) + ".");
	}

	private void config(Device device, String username, String password) {
		Command command = device.createCommand(OIDUtils.getFrom("cmds.updateConfig"));
		if (command == null) {
			System.out.println("Slot " + device.getSlot() + " has no cmds.updateConfig.");
			return;
		}
		command.setArgument("username", username);
		command.setArgument("password", password);
		// The listener prints the outcome whenever the device reports it; an empty message ends
		// the line with a full stop.
		command.setListener((c, success, message) -> System.out.println(
				"cmds.updateConfig " + (success ? "done" : "failed") + (message.isEmpty() ? "." : ": " + message)));
		device.executeCommand(command);
	}

	private void show(Device device, String prefix) {
		for (Param<?> param : device.getParams()) {
			String oid = param.getOid().getStrOID();
			if (oid.startsWith(prefix)) {
				Object[] value = param.getValue();
				// A single value prints on its own and several in brackets, followed by rw or ro
				// from the access and then the constraint's text if there is one.
				System.out.println(oid + " = " + (value.length == 1 ? value[0] : Arrays.toString(value))
						+ (param.getAccess() == Param.READ_WRITE_ACCESS ? " rw" : " ro")
						+ (param.getConstraint() != null ? " " + param.getConstraint() : ""));
			}
		}
	}
}
