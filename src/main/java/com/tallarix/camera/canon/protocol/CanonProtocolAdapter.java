package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.canon.device.drivers.CanonHttpCommandResponse;
import com.tallarix.camera.canon.protocol.messagegenerator.CanonCommandGenerator;
import com.tallarix.camera.canon.protocol.messagegenerator.CanonInquiryGenerator;
import com.tallarix.camera.canon.protocol.messagegenerator.ICanonMessageGenerator;
import com.tallarix.camera.canon.protocol.messageresponse.CanonResponseProcessor;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One-stop shop for protocol-specific information required by the Profile Driver.
 * A generic driver will contain no protocol-specific information, but will need
 * information such as what messages to send to the camera to read a particular
 * parameter.  This information will be retrieved through the Protocol Adapter.
 *
 */

public class CanonProtocolAdapter {

    /**
     * Singleton - instance is private, must be retrieved through getInstance().
     */
	private static CanonProtocolAdapter instance = null;
	
	// Used to differentiate between Canon cameras supported by the driver.
	public static final String MODEL_C500_MKII = "EOS C500 Mark II";

	public static final String SYSTEM_PARAM_PREFIX = "s";
	public static final String CAMERA_PARAM_PREFIX = "c";
	public static final String MENU_PARAM_PREFIX = "m";
	public static final String TALLY_PARAM_PREFIX = "f";
	public static final String PARAM_LIST_SUFFIX = ".list";
	public static final String PARAM_MIN_SUFFIX = ".min";
	public static final String PARAM_MAX_SUFFIX = ".max";
	public static final String PARAM_MODE_SUFFIX = ".mode";
	public static final String PARAM_ACTION_SUFFIX = ".action";
	
	/**
	 * Joins the four prefixes with commas, giving "s,c,m,f".
	 */
	public static final String ALL_CAMERA_INFO = SYSTEM_PARAM_PREFIX + "," + CAMERA_PARAM_PREFIX +
			"," + MENU_PARAM_PREFIX + "," + TALLY_PARAM_PREFIX; 
	public static final String HARDWARE_INFO = SYSTEM_PARAM_PREFIX + ".hardware";
	public static final String HARDWARE_ID_INFO = HARDWARE_INFO + ".id";
	public static final String HARDWARE_ADDRESS_INFO = HARDWARE_INFO + ".address";
	public static final String FIRMWARE_INFO = SYSTEM_PARAM_PREFIX + ".firmware";
	public static final String PROTOCOL_INFO = SYSTEM_PARAM_PREFIX + ".protocol";
	
	/**
	 * Every camera setting name below is built under this id. For example, CAMERA_TYPE is
	 * "c.1.type".
	 */
	public static final String CAMERA_ID = "1";
	public static final String CAMERA_TYPE = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".type";
	public static final String CAMERA_STATUS = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".status";
	public static final String CAMERA_NAME = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".name.utf8";
	public static final String CAMERA_WHITEBALANCE = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".wb";
	/**
	 * The suffix constants build related names from a base. For example, "c.1.wb.list" and
	 * "c.1.wb.action.list".
	 */
	public static final String CAMERA_WB_LIST = CAMERA_WHITEBALANCE + PARAM_LIST_SUFFIX;
	public static final String CAMERA_WB_ACTION = CAMERA_WHITEBALANCE + PARAM_ACTION_SUFFIX;
	public static final String CAMERA_WB_ACTION_LIST = CAMERA_WB_ACTION + PARAM_LIST_SUFFIX;
	public static final String CAMERA_WHITEBALANCE_KELVIN = CAMERA_WHITEBALANCE + ".kelvin";
	public static final String CAMERA_WB_KELVIN_LIST = CAMERA_WHITEBALANCE_KELVIN + PARAM_LIST_SUFFIX;
	public static final String CAMERA_GAIN_RED = CAMERA_WHITEBALANCE + ".shift.rgain";
	public static final String CAMERA_GAIN_BLUE = CAMERA_WHITEBALANCE + ".shift.bgain";
	public static final String CAMERA_GAIN = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".me.gain";
	public static final String CAMERA_GAIN_MIN = CAMERA_GAIN + PARAM_MIN_SUFFIX;
	public static final String CAMERA_GAIN_MAX = CAMERA_GAIN + PARAM_MAX_SUFFIX;
	public static final String CAMERA_GAIN_EXTENDED = CAMERA_GAIN + ".extended";
	public static final String CAMERA_GAIN_MODE = CAMERA_GAIN + PARAM_MODE_SUFFIX;
	public static final String CAMERA_GAIN_MODE_LIST = CAMERA_GAIN_MODE + PARAM_LIST_SUFFIX;
	public static final String CAMERA_BLACK = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".blacklevel";
	public static final String CAMERA_BLACK_RED = CAMERA_BLACK + ".red";
	public static final String CAMERA_BLACK_BLUE = CAMERA_BLACK + ".blue";
	public static final String CAMERA_SHUTTER = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".me.shutter";
	/**
	 * Angle and clear scan sit directly under ".me.", not under the shutter name: "c.1.me.angle"
	 * and "c.1.me.clearscan".
	 */
	public static final String CAMERA_SHUTTER_ANGLE = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".me.angle";
	public static final String CAMERA_SHUTTER_CLEARSCAN = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".me.clearscan";
	public static final String CAMERA_SHUTTER_CLEARSCAN_MAX = CAMERA_SHUTTER_CLEARSCAN + PARAM_MAX_SUFFIX;
	public static final String CAMERA_SHUTTER_CLEARSCAN_MIN = CAMERA_SHUTTER_CLEARSCAN + PARAM_MIN_SUFFIX;
	/**
	 * Same text as PARAM_LIST_SUFFIX, giving "c.1.me.shutter.list".
	 */
	public static final String CAMERA_SHUTTER_LIST = CAMERA_SHUTTER + ".list";
	public static final String CAMERA_SHUTTER_MODE = CAMERA_SHUTTER + PARAM_MODE_SUFFIX;
	public static final String CAMERA_SHUTTER_MODE_LIST = CAMERA_SHUTTER_MODE + PARAM_LIST_SUFFIX;
	public static final String CAMERA_SHUTTER_INCREMENT = CAMERA_SHUTTER + ".increment";
	public static final String CAMERA_IRIS = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".me.diaphragm";
	public static final String CAMERA_IRIS_LIST = CAMERA_IRIS + ".list";
	public static final String CAMERA_IRIS_MODE = CAMERA_IRIS + PARAM_MODE_SUFFIX;
	public static final String CAMERA_IRIS_MODE_LIST = CAMERA_IRIS_MODE + PARAM_LIST_SUFFIX;
	public static final String CAMERA_IRIS_INCREMENT = CAMERA_IRIS + ".increment";
	public static final String CAMERA_ND_FILTER = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".nd.filter";
	public static final String CAMERA_ND_FILTER_LIST = CAMERA_ND_FILTER + PARAM_LIST_SUFFIX;
	public static final String CAMERA_ND_FILTER_EXTENDED = CAMERA_ND_FILTER + ".extended";
	public static final String CAMERA_FOCUS = CAMERA_PARAM_PREFIX + "." + CAMERA_ID + ".focus";
	public static final String CAMERA_FOCUS_LIST = CAMERA_FOCUS + PARAM_LIST_SUFFIX;
	public static final String CAMERA_FOCUS_AUTO = CAMERA_FOCUS + ".auto";
	public static final String CAMERA_FOCUS_AUTO_LIST = CAMERA_FOCUS_AUTO + PARAM_LIST_SUFFIX;
	public static final String CAMERA_FOCUS_DETECT = CAMERA_FOCUS + ".detect";
	public static final String CAMERA_FOCUS_DETECT_LIST = CAMERA_FOCUS_DETECT + PARAM_LIST_SUFFIX;
	public static final String CAMERA_FOCUS_ACTION = CAMERA_FOCUS + PARAM_ACTION_SUFFIX;
	public static final String CAMERA_FOCUS_ACTION_LIST = CAMERA_FOCUS_ACTION + PARAM_LIST_SUFFIX;
	public static final String CAMERA_FOCUS_VALUE = CAMERA_FOCUS + ".value";
	
	/**
	 * Menu setting names use the "m" prefix, giving "m.onscreen" and "m.menu.type". The command
	 * names below carry no prefix.
	 */
	public static final String CAMERA_MENU = MENU_PARAM_PREFIX + ".onscreen";
	public static final String CAMERA_MENU_TYPE = MENU_PARAM_PREFIX + ".menu.type";
	
	public static final String CAMERA_MENU_ON_CMD = "onscreen";
	public static final String CAMERA_MENU_TYPE_CMD = "type";
	public static final String CAMERA_MENU_CMD = "cmd";
	
	/**
	 * Also sent as the keep-alive message by getPingMsgs.
	 */
	public static final String STREAM_REQUEST = "all";
	
    public static final String SUBOID_INCREASE_SUFFIX = ".inc";
    public static final String SUBOID_DECREASE_SUFFIX = ".dec";

    /*
     * Camera Channel Interface OIDs - start with "params"
     */
    public static final String OID_COMMS_STATUS = "params.comms.status";
    /**
     * These OIDs start with "params", so none of isPaintParam, isPtzParam or isMenuParam matches
     * them.
     */
    public static final String OID_CONNECTION_STATUS = "params.connection.status";
    public static final String OID_CONFIG_STATUS = "params.setup.configstatus";
    public static final String OID_SETUP_CAMERA_SLOT = "params.setup.slot";
    public static final String OID_SETUP_CAMERA_FIRMWARE = "params.camera.firmware";
    public static final String OID_SETUP_CAMERA_PROTOCOL = "params.camera.protocol";
    public static final String OID_SETUP_IP_ADDRESS = "params.setup.ipaddress";
    public static final String OID_SETUP_IP_PORT = "params.setup.ipport";
    public static final String OID_CAMERA_ADDRESS = "params.setup.connstr";
    public static final String OID_CAMERA_MODEL_R = "params.camera.model";
    public static final String OID_CAMERA_NAME = "params.camera.name";
    public static final String OID_LICENSE_FEATUREID = "params.license.featureid";
    public static final String OID_ACTIVE_SLOT_R = "params.camslots.active";
    public static final String OID_CAMSLOTS_R = "params.camslots";
    public static final String OID_CAMUPDATE_R = "params.camupdate";
    public static final String OID_PARAMS_LOG_LEVEL = "params.log.level";
    public static final String OID_REQUEST_REFRESH = "params.button.refresh";
    public static final String OID_REQUEST_DISCONNECT = "params.button.disconnect";
    public static final String OID_SETUP_USER = "params.setup.username";

    /*
     * Paint control OIDs
     */
    public static final String OID_PAINT_PREFIX = "paintbox";
    public static final String SUBOID_WHITEBALANCE = ".whitebalance";
    /**
     * For example, "paintbox.whitebalance.mode".
     */
    public static final String OID_PAINT_WHITEBALANCE_MODE = OID_PAINT_PREFIX + SUBOID_WHITEBALANCE + ".mode";
    public static final String OID_PAINT_WHITEBALANCE_KELVIN = OID_PAINT_PREFIX + SUBOID_WHITEBALANCE + ".kelvin";
    public static final String OID_PAINT_WHITEBALANCE_ONEPUSH = OID_PAINT_PREFIX + SUBOID_WHITEBALANCE + ".onepush.trigger";
    public static final String OID_PAINT_SHADING_REDGAIN_R = OID_PAINT_PREFIX + SUBOID_WHITEBALANCE + ".gain.r";
    public static final String OID_PAINT_SHADING_BLUEGAIN_R = OID_PAINT_PREFIX + SUBOID_WHITEBALANCE + ".gain.b";
    public static final String SUBOID_GAIN = ".mastergain";
    public static final String OID_PAINT_GAIN_R = OID_PAINT_PREFIX + SUBOID_GAIN;
    public static final String OID_PAINT_GAIN_MODE_R = OID_PAINT_PREFIX + SUBOID_GAIN + PARAM_MODE_SUFFIX;
    public static final String OID_PAINT_GAIN_EXTENDED = OID_PAINT_PREFIX + SUBOID_GAIN + ".extended";
    /**
     * Gives "paintbox.mastergain.inc". The ending SUBOID_INCREASE_SUFFIX is what isIncreaseParam
     * tests.
     */
    public static final String OID_PAINT_GAIN_INC = OID_PAINT_PREFIX + SUBOID_GAIN + SUBOID_INCREASE_SUFFIX;
    public static final String OID_PAINT_GAIN_DEC = OID_PAINT_PREFIX + SUBOID_GAIN + SUBOID_DECREASE_SUFFIX;
    public static final String SUBOID_SHUTTER = ".shutter";
    public static final String OID_PAINT_SHUTTER_R = OID_PAINT_PREFIX + SUBOID_SHUTTER + ".preset";
    public static final String OID_PAINT_SHUTTER_MODE_R = OID_PAINT_PREFIX + SUBOID_SHUTTER + PARAM_MODE_SUFFIX;
    public static final String OID_PAINT_SHUTTER_ANGLE = OID_PAINT_PREFIX + SUBOID_SHUTTER + ".angle";
    public static final String OID_PAINT_SHUTTER_CLEARSCAN = OID_PAINT_PREFIX + SUBOID_SHUTTER + ".clearscan";
    public static final String OID_PAINT_SHUTTER_STEP = OID_PAINT_PREFIX + SUBOID_SHUTTER + ".step";
    public static final String OID_PAINT_SHUTTER_INC = OID_PAINT_PREFIX + SUBOID_SHUTTER + SUBOID_INCREASE_SUFFIX;
    public static final String OID_PAINT_SHUTTER_DEC = OID_PAINT_PREFIX + SUBOID_SHUTTER + SUBOID_DECREASE_SUFFIX;
    public static final String SUBOID_ND_FILTER = ".nd_filter";
    public static final String OID_PAINT_ND_FILTER_R = OID_PAINT_PREFIX + SUBOID_ND_FILTER;
    public static final String OID_PAINT_ND_FILTER_EXTENDED = OID_PAINT_PREFIX + SUBOID_ND_FILTER + ".extended";
    public static final String SUBOID_IRIS = ".iris";
    public static final String OID_PAINT_SHADING_IRIS_R = OID_PAINT_PREFIX + SUBOID_IRIS + ".control";
    /**
     * ".control" sits between the iris name and the suffix, giving "paintbox.iris.control.inc".
     */
    public static final String OID_PAINT_SHADING_IRIS_INC = OID_PAINT_PREFIX + SUBOID_IRIS + ".control" + SUBOID_INCREASE_SUFFIX;
    public static final String OID_PAINT_SHADING_IRIS_DEC = OID_PAINT_PREFIX + SUBOID_IRIS + ".control" + SUBOID_DECREASE_SUFFIX;
    public static final String OID_PAINT_SHADING_AUTOIRIS_R = OID_PAINT_PREFIX + SUBOID_IRIS + ".auto_on";
    public static final String OID_PAINT_IRIS_STEP = OID_PAINT_PREFIX + SUBOID_IRIS + ".step";

    public static final String OID_PAINT_SHADING_MASTERBLACK = OID_PAINT_PREFIX + ".black.master_black";
    public static final String OID_PAINT_SHADING_REDPED = OID_PAINT_PREFIX + ".black.r";
    public static final String OID_PAINT_SHADING_BLUEPED = OID_PAINT_PREFIX + ".black.b";

    /*
     * PTZ control OIDs
     */
    public static final String OID_PTZ_PREFIX = "ptzjoystick";
    public static final String SUBOID_FOCUS = ".focus";
    public static final String OID_FOCUS_MODE = OID_PTZ_PREFIX + SUBOID_FOCUS + ".mode";
    public static final String OID_FOCUS_AUTO = OID_PTZ_PREFIX + SUBOID_FOCUS + ".auto_on";		
    public static final String OID_FOCUS_SMART_AF = OID_PTZ_PREFIX + SUBOID_FOCUS + ".smart_af";
    public static final String OID_FOCUS_ONEPUSH_AUTO = OID_PTZ_PREFIX + SUBOID_FOCUS + ".onepush.trigger";
    public static final String OID_PANTILT_COMBINED_POS = OID_PTZ_PREFIX + ".pos.pantilt";
    public static final String OID_PANTILT_COMBINED_VEL = OID_PTZ_PREFIX + ".vel.pantilt";

    /*
     * OSD menu control OIDs
     */
    public static final String OID_MENU_PREFIX = "onscreen";
    /**
     * "onscreen.menu.on" begins with OID_MENU_PREFIX, so it satisfies isMenuParam.
     */
    public static final String OID_CAMERA_MENUS_ONSCREEN_R = OID_MENU_PREFIX + ".menu.on";
    public static final String OID_CAMERA_MENUS_ONSCREEN_TYPE = OID_MENU_PREFIX + ".menu.type";
    public static final String OID_CAMERA_MENUS_UP_R = OID_MENU_PREFIX + ".menu.up";
    public static final String OID_CAMERA_MENUS_DOWN_R = OID_MENU_PREFIX + ".menu.down";
    public static final String OID_CAMERA_MENUS_LEFT_R = OID_MENU_PREFIX + ".menu.left";
    public static final String OID_CAMERA_MENUS_RIGHT_R = OID_MENU_PREFIX + ".menu.right";
    public static final String OID_CAMERA_MENUS_BACK_R = OID_MENU_PREFIX + ".menu.back";
    public static final String OID_CAMERA_MENUS_ENTER_R = OID_MENU_PREFIX + ".menu.enter";

    /*
     * Command OIDs
     */
    public static final String CMD_UPDATE_CONFIG = "cmds.updateConfig";

    public static final String CONFIG_USERNAME = "username";
    public static final String CONFIG_PASSWORD = "password";
    
    /*
     * Canon-specific values for White Balance - the mapping between values in the UI and values in the camera.
     *     Format is CAM_VAL_abc = value sent to camera, UI_VAL_abc = value in UI.
     */
    public static final String CAM_VAL_WB_AUTO = "auto";
    public static final String CAM_VAL_WB_MANUAL = "manual";
    public static final String CAM_VAL_WB_KELVIN = "kelvin";
    public static final String CAM_VAL_WB_DAYLIGHT = "daylight";
    public static final String CAM_VAL_WB_TUNGSTEN = "tungsten";
    public static final String CAM_VAL_WB_A = "wb_a";
    public static final String CAM_VAL_WB_B = "wb_b";
    
    /*
     * UI values for White Balance.
     */
    public static final int UI_VAL_WB_AUTO = 0;
    public static final int UI_VAL_WB_MANUAL = 1;
    public static final int UI_VAL_WB_KELVIN = 2;
    public static final int UI_VAL_WB_DAYLIGHT = 3;
    public static final int UI_VAL_WB_TUNGSTEN = 4;
    public static final int UI_VAL_WB_A = 5;
    public static final int UI_VAL_WB_B = 6;
    
    /*
     * Display values for White Balance.
     */
    public static final String DISPLAY_VAL_WB_AUTO = "Auto";
    public static final String DISPLAY_VAL_WB_MANUAL = "Manual";
	public static final String DISPLAY_VAL_B_KELVIN = "Color Temp";
    public static final String DISPLAY_VAL_WB_DAYLIGHT = "Daylight";
    public static final String DISPLAY_VAL_WB_TUNGSTEN = "Tungsten";
    public static final String DISPLAY_VAL_WB_A = "WB A";
    public static final String DISPLAY_VAL_WB_B = "WB B";

    /*
     * White Balance action OID values
     */
    public static final String CAM_VAL_WB_ONEPUSH_A = "one_shot_a";
    /**
     * Paired by position with UI values 0 and 1 in wbActionConverter.
     */
    public static final String CAM_VAL_WB_ONEPUSH_B = "one_shot_b";
    
    public static final int UI_VAL_WB_ONEPUSH_A = 0;
    public static final int UI_VAL_WB_ONEPUSH_B = 1;

    /*
     * General ON/OFF Shared Values
     */
    public static final String CAM_VAL_MANUAL = "manual";
    public static final String CAM_VAL_AUTO = "auto";
    public static final String CAM_VAL_OFF = "off";
    public static final String CAM_VAL_ON = "on";

    public static final int UI_VAL_OFF = 0;
    public static final int UI_VAL_ON = 1;

    /*
     * Iris values - the iris value is a combination of an auto/manual value and an OPEN/CLOSED value
     */
    public static final int UI_VAL_IRIS_OPEN = 280;
    public static final int UI_VAL_IRIS_CLOSED = 65535;

    public static final String DISPLAY_VAL_IRIS_OPEN = "Open";
    public static final String DISPLAY_VAL_IRIS_CLOSED = "Closed";

    /*
     * Various shuttering modes and their relevant parameters
     */
    public static final String CAM_VAL_SHUTTER_OFF = "off";
    public static final String CAM_VAL_SHUTTER_SPEED = "speed";
    public static final String CAM_VAL_SHUTTER_SLOW = "slow";
    public static final String CAM_VAL_SHUTTER_CLEARSCAN = "clearscan";
    public static final String CAM_VAL_SHUTTER_ANGLE = "angle";

    public static final int UI_VAL_SHUTTER_OFF = 0;
    public static final int UI_VAL_SHUTTER_SPEED = 1;
    public static final int UI_VAL_SHUTTER_SLOW = 2;
    public static final int UI_VAL_SHUTTER_CLEARSCAN = 3;
    public static final int UI_VAL_SHUTTER_ANGLE = 4;

    public static final String DISPLAY_VAL_SHUTTER_OFF = "Off";
    public static final String DISPLAY_VAL_SHUTTER_SPEED = "Speed";
    public static final String DISPLAY_VAL_SHUTTER_SLOW = "Slow";
    public static final String DISPLAY_VAL_SHUTTER_CLEARSCAN = "Clear Scan";
    public static final String DISPLAY_VAL_SHUTTER_ANGLE = "Angle";

    /*
     * Autofocus mode selection
     */
    public static final String CAM_VAL_FOCUS_CONTINUOUS = "continuous";
    public static final String CAM_VAL_FOCUS_AFBOOSTED = "afboosted";

    public static final int UI_VAL_FOCUS_CONTINUOUS = 0;
    public static final int UI_VAL_FOCUS_AFBOOSTED = 1;

    /*
     * Face Tracking modes
     */
    public static final String CAM_VAL_FOCUS_OFF = "off";
    public static final String CAM_VAL_FOCUS_FACEONLY = "faceonly";
    public static final String CAM_VAL_FOCUS_FACECATCH = "facecatch";

    public static final int UI_VAL_FOCUS_OFF = 0;
    public static final int UI_VAL_FOCUS_FACEONLY = 1;
    public static final int UI_VAL_FOCUS_FACECATCH = 2;

    public static final String CAM_VAL_FOCUS_ONESHOT = "one_shot";

    /*
     * Camera values corresponding to the ND filter settings
     */
    public static final int UI_VAL_ND_CLEAR = 0;
    /**
     * Each value is the filter's denominator times 100, the same factor as
     * ND_FILTER_CONVERSION_OPERAND. For example, 1/16 gives 16 × 100 = 1600.
     */
    public static final int UI_VAL_ND_4 = 400;
    public static final int UI_VAL_ND_16 = 1600;
    public static final int UI_VAL_ND_64 = 6400;
    public static final int UI_VAL_ND_256 = 25600;
    public static final int UI_VAL_ND_1024 = 102400;

    /*
     * Display values corresponding to the ND filter settings
     */
    public static final String DISPLAY_VAL_ND_CLEAR = "Clear";
    public static final String DISPLAY_VAL_ND_4 = "1/4";
    public static final String DISPLAY_VAL_ND_16 = "1/16";
    public static final String DISPLAY_VAL_ND_64 = "1/64";
    public static final String DISPLAY_VAL_ND_256 = "1/256";
    public static final String DISPLAY_VAL_ND_1024 = "1/1024";

    /*
     * Menu navigation commands
     */
    public static final String CAM_VAL_MENU_UP = "up";
    public static final String CAM_VAL_MENU_DOWN = "down";
    public static final String CAM_VAL_MENU_LEFT = "left";
    public static final String CAM_VAL_MENU_RIGHT = "right";
    public static final String CAM_VAL_MENU_ENTER = "enter";
    public static final String CAM_VAL_MENU_CANCEL = "cancel";

    /*
     * On-screen menu types
     */
    public static final int CAM_VAL_MENU_TYPE_NONE = 0;
    public static final int CAM_VAL_MENU_TYPE_MENU = 1;
    public static final int CAM_VAL_MENU_TYPE_PIC = 2;
    public static final int CAM_VAL_MENU_TYPE_FUNC = 3;

    public static final int IRIS_CONVERSION_OPERAND = 100;
    public static final int GAIN_CONVERSION_OPERAND = 10;
    public static final int ND_FILTER_CONVERSION_OPERAND = 100;
    public static final int SHUTTER_ANGLE_CONVERSION_OPERAND = 100;
    public static final int SHUTTER_CLEARSCAN_CONVERSION_OPERAND = 100;
    
    /*
     * List of parameter OIDs which cannot be the target of update requests.
     */
    private static final String[] VALIDATE_EXCLUSIONS = {
    		OID_PAINT_SHADING_IRIS_R,
    };
    
    
	// Used in cam channel to do any string mapping required.
	public static final String[] CAM_WB_MODES = { CAM_VAL_WB_AUTO, CAM_VAL_WB_MANUAL,
											   CAM_VAL_WB_KELVIN, CAM_VAL_WB_DAYLIGHT, CAM_VAL_WB_TUNGSTEN,
											   CAM_VAL_WB_A, CAM_VAL_WB_B };
	/**
	 * The UI values 0 to 6 equal their positions in this array and in CAM_WB_MODES. A new mode
	 * must be added at the same position in all three white balance arrays.
	 */
	public static final Integer[] UI_WB_MODES = { UI_VAL_WB_AUTO, UI_VAL_WB_MANUAL,
											   UI_VAL_WB_KELVIN, UI_VAL_WB_DAYLIGHT, UI_VAL_WB_TUNGSTEN,
											   UI_VAL_WB_A, UI_VAL_WB_B };
	// Order must match CAM_WB_MODES order
	public static final String[] DISPLAY_WB_MODES = { DISPLAY_VAL_WB_AUTO, DISPLAY_VAL_WB_MANUAL,
		   											  DISPLAY_VAL_B_KELVIN, DISPLAY_VAL_WB_DAYLIGHT, DISPLAY_VAL_WB_TUNGSTEN,
		   											  DISPLAY_VAL_WB_A, DISPLAY_VAL_WB_B };
    public static final String[] CAM_WB_ACTIONS = { CAM_VAL_WB_ONEPUSH_A, CAM_VAL_WB_ONEPUSH_B };
    public static final Integer[] UI_WB_ACTIONS = { UI_VAL_WB_ONEPUSH_A, UI_VAL_WB_ONEPUSH_B };
	/**
	 * Listed at the same positions as UI_ON_OFF_VALUES in createConverters, so manual lines up
	 * with 0 and auto with 1. Keep manual first.
	 */
	public static final String[] CAM_AUTO_MODES = { CAM_VAL_MANUAL, CAM_VAL_AUTO };
	public static final String[] CAM_ON_OFF_VALUES = { CAM_VAL_OFF, CAM_VAL_ON };
	public static final Integer[] UI_ON_OFF_VALUES = { UI_VAL_OFF, UI_VAL_ON };
	
	public static final Integer[] UI_IRIS_VALUES = { UI_VAL_IRIS_OPEN, UI_VAL_IRIS_CLOSED };
	public static final String[] DISPLAY_IRIS_VALUES = { DISPLAY_VAL_IRIS_OPEN, DISPLAY_VAL_IRIS_CLOSED };

    public static final String[] CAM_SHUTTER_MODES = { CAM_VAL_SHUTTER_OFF, CAM_VAL_SHUTTER_SPEED, CAM_VAL_SHUTTER_SLOW,
    											   	  CAM_VAL_SHUTTER_CLEARSCAN, CAM_VAL_SHUTTER_ANGLE };
    /**
     * The UI values 0 to 4 equal their positions here and in CAM_SHUTTER_MODES. Keep all three
     * shutter arrays in the same order and length.
     */
    public static final Integer[] UI_SHUTTER_MODES = { UI_VAL_SHUTTER_OFF, UI_VAL_SHUTTER_SPEED, UI_VAL_SHUTTER_SLOW,
    											 UI_VAL_SHUTTER_CLEARSCAN, UI_VAL_SHUTTER_ANGLE };
	/**
	 * Only the clear setting is listed. DISPLAY_ND_FILTER must stay the same length, since
	 * getNdNameMap pairs the two by index.
	 */
	public static final Integer[] UI_ND_FILTER = { UI_VAL_ND_CLEAR };
	public static final String[] DISPLAY_ND_FILTER = { DISPLAY_VAL_ND_CLEAR };
	// Order must match CAM_SHUTTER_MODES order
	public static final String[] DISPLAY_SHUTTER_MODES = { DISPLAY_VAL_SHUTTER_OFF, DISPLAY_VAL_SHUTTER_SPEED, DISPLAY_VAL_SHUTTER_SLOW,
														   DISPLAY_VAL_SHUTTER_CLEARSCAN, DISPLAY_VAL_SHUTTER_ANGLE };
	public static final String[] CAM_FOCUS_MODES = { CAM_VAL_FOCUS_CONTINUOUS, CAM_VAL_FOCUS_AFBOOSTED };
	public static final Integer[] UI_FOCUS_MODES = { UI_VAL_FOCUS_CONTINUOUS, UI_VAL_FOCUS_AFBOOSTED };
	public static final String[] CAM_TRACKING_MODES = { CAM_VAL_FOCUS_OFF, CAM_VAL_FOCUS_FACEONLY, CAM_VAL_FOCUS_FACECATCH };
	public static final Integer[] UI_TRACKING_MODES = { UI_VAL_FOCUS_OFF, UI_VAL_FOCUS_FACEONLY, UI_VAL_FOCUS_FACECATCH };
	public static final String[] CAM_FOCUS_ACTIONS = { CAM_VAL_FOCUS_ONESHOT };
	public static final Integer[] UI_FOCUS_ACTIONS = { UI_VAL_FOCUS_AFBOOSTED };

	/**
	 * Null until initialise() runs.
	 */
	private ICanonMessageGenerator cameraCommandGenerator;
	private ICanonMessageGenerator cameraInquiryGenerator;

    private CanonResponseProcessor cameraResponseProcessor;
    
    /*
     * The following are the camera-UI string converters used in the processing of responses from the
     * camera.  They are set up when the adapter is constructed.
     */
    private CanonStrConverter wbModeConverter;
    private CanonStrConverter wbActionConverter;
    private CanonStrConverter autoManualConverter;
    private CanonStrConverter onOffConverter;
    private CanonStrConverter shutterModeConverter;
    private CanonStrConverter focusModeConverter;
    private CanonStrConverter focusActionConverter;
    private CanonStrConverter trackingModeConverter;
    
    // Simplified getters for camera channel 
    private static HashMap<Integer, String> wbModeNameMap = null;
    private static HashMap<Integer, String> shutterModeNameMap = null;
    private static HashMap<Integer, String> irisNameMap = null;
    private static HashMap<Integer, String> ndNameMap = null;
        
    /**
	 * Access the display names by their internal keys.  This will return a HashMap with an integer
	 * key and a String value.
	 * @return The HashMap of display names
	 */
	public synchronized static HashMap<Integer, String> getWbModeNameMap() {
	    // Built on the first call under the class lock, then reused. The same HashMap is returned
	    // to every caller, so a change made by one caller is seen by all. Keys and names are
	    // paired by position. DISPLAY_WB_MODES must be at least as long as UI_WB_MODES, or this
	    // throws ArrayIndexOutOfBoundsException.
	    if (wbModeNameMap == null) {
	        wbModeNameMap = new HashMap<Integer, String>();
	        for (int itemIndex=0; itemIndex < UI_WB_MODES.length; itemIndex++) {
	            wbModeNameMap.put(UI_WB_MODES[itemIndex], DISPLAY_WB_MODES[itemIndex]);
	        }
	    }
	    return wbModeNameMap;
	}
	
	/**
	 * Access the display names by their internal keys.  This will return a HashMap with an integer
	 * key and a String value.
	 * @return The HashMap of display names
	 */
	public synchronized static HashMap<Integer, String> getShutterModeNameMap() {
	    // Same pairing by position for shutter modes. For example, UI_VAL_SHUTTER_SPEED at index 1
	    // gives key 1 mapped to "Speed".
	    if (shutterModeNameMap == null) {
	        shutterModeNameMap = new HashMap<Integer, String>();
	        for (int itemIndex=0; itemIndex < UI_SHUTTER_MODES.length; itemIndex++) {
	            shutterModeNameMap.put(UI_SHUTTER_MODES[itemIndex], DISPLAY_SHUTTER_MODES[itemIndex]);
	        }
	    }
	    return shutterModeNameMap;
	}
	
	/**
	 * Access the display names by their internal keys.  This will return a HashMap with an integer
	 * key and a String value.
	 * @return The HashMap of display names
	 */
	public synchronized static HashMap<Integer, String> getIrisNameMap() {
	    // Gives two entries: 280 maps to "Open" and 65535 maps to "Closed".
	    if (irisNameMap == null) {
	        irisNameMap = new HashMap<Integer, String>();
	        for (int itemIndex=0; itemIndex < UI_IRIS_VALUES.length; itemIndex++) {
	            irisNameMap.put(UI_IRIS_VALUES[itemIndex], DISPLAY_IRIS_VALUES[itemIndex]);
	        }
	    }
	    return irisNameMap;
	}
	
	/**
	 * Access the display names by their internal keys.  This will return a HashMap with an integer
	 * key and a String value.
	 * @return The HashMap of display names
	 */
	public synchronized static HashMap<Integer, String> getNdNameMap() {
	    // UI_ND_FILTER holds only the clear value, so this map has the single entry 0 mapped to
	    // "Clear". The other ND values get no display name from this map.
	    if (ndNameMap == null) {
	        ndNameMap = new HashMap<Integer, String>();
	        for (int itemIndex=0; itemIndex < UI_ND_FILTER.length; itemIndex++) {
	            ndNameMap.put(UI_ND_FILTER[itemIndex], DISPLAY_ND_FILTER[itemIndex]);
	        }
	    }
	    return ndNameMap;
	}
	
    /**
     * Synchronized so that concurrent first calls create a single instance. Converters are built
     * in the constructor. The generators and response processor are fetched by initialise() before
     * this method returns the instance.
     */
    public synchronized static CanonProtocolAdapter getInstance() {
        if (instance == null) {
            instance = new CanonProtocolAdapter();
            instance.initialise();
        }
        return instance;
    }
    
	/**
	 * This is a plain prefix test with no dot, so "paintbox" itself and "paintboxes.x" also match.
	 * A null OID throws NullPointerException. The same applies to the two checks below.
	 */
	public static boolean isPaintParam(String strOid) {
		return strOid.startsWith(OID_PAINT_PREFIX);
	}

	public static boolean isPtzParam(String strOid) {
		return strOid.startsWith(OID_PTZ_PREFIX);
	}

	public static boolean isMenuParam(String strOid) {
		return strOid.startsWith(OID_MENU_PREFIX);
	}

    /**
     * Camera returns iris value as 1 or 0 for Auto or manual.
     * @param autoIris
     * @return true if iris in auto mode, false if manual
     */
    public static boolean isIrisAuto(int autoIris) {
        // Only exactly 1 counts as auto. 0, and every other value such as 2 or -1, is reported as
        // manual.
        if (autoIris == 0x1) {
            return true;
        } else {
            return false;
        }    	
    }
    
    /**
     * Translates the active shutter mode to the OID of the relevant parameter.
     * @param shutterMode
     * @return OID for relevant shutter param, or null if there is none
     */
    public static String getActiveShutterOid(int shutterMode) {
    	// Speed and slow both use the preset shutter parameter. Off, and any value outside 0 to 4,
    	// gives null, so callers must handle null.
    	switch (shutterMode) {
    	case UI_VAL_SHUTTER_OFF:
    		return null;
    	case UI_VAL_SHUTTER_SPEED:
    	case UI_VAL_SHUTTER_SLOW:
    		return OID_PAINT_SHUTTER_R;
    	case UI_VAL_SHUTTER_CLEARSCAN:
    		return OID_PAINT_SHUTTER_CLEARSCAN;
    	case UI_VAL_SHUTTER_ANGLE:
    		return OID_PAINT_SHUTTER_ANGLE;
    	}
    	return null;
    }
    
    /**
     * Camera returns focus value as 1 or 0 for Auto or manual.
     * @param autoFocus
     * @return true if focus is in auto mode, false if manual
     */
    public static boolean isFocusAuto(int autoFocus) {
        // Only exactly 1 counts as auto. Every other value is reported as manual.
        if (autoFocus == 0x1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if parameter must be increased
     * 
     * @param strOid
     * @return true if oid is an increase parameter, false otherwise
     */
    public static boolean isIncreaseParam(String strOid) {
        // Matches OIDs such as "paintbox.mastergain.inc" and "paintbox.iris.control.inc".
        return strOid.endsWith(SUBOID_INCREASE_SUFFIX);
    }

    /**
     * Checks if parameter must be decreased
     * 
     * @param strOid
     * @return true if oid is a decrease parameter, false otherwise
     */
    public static boolean isDecreaseParam(String strOid) {
        return strOid.endsWith(SUBOID_DECREASE_SUFFIX);
    }

	/**
	 * For example, "c.1.me.gain.min" matches and "c.1.me.gain" does not.
	 */
	public static boolean isMinRangeSetting(String camSetting) {
		return camSetting.endsWith(PARAM_MIN_SUFFIX);
	}

	public static boolean isMaxRangeSetting(String camSetting) {
		return camSetting.endsWith(PARAM_MAX_SUFFIX);
	}
	
	/**
	 * Returns the shared array itself, not a copy. Writing into it changes the exclusions for
	 * every caller.
	 */
	public static String[] getValidateExclusions() { return VALIDATE_EXCLUSIONS; }

	/*
	 * Constructor is private for singleton pattern.  Make this as lightweight
	 * as possible - most of the initialisation will be handled in initialise().
	 */
    private CanonProtocolAdapter() {
        createConverters();
    }

    /**
     * Fetches the shared generator and processor singletons. Until this runs, the three fields are
     * null, so the protected getters would return null.
     */
    private void initialise() {
        cameraCommandGenerator = CanonCommandGenerator.getInstance();
        cameraInquiryGenerator = CanonInquiryGenerator.getInstance();
        cameraResponseProcessor = CanonResponseProcessor.getInstance();
        
    }

    /**
     * Return the inquiry generator.  Generates camera queries, subscriptions, etc.
     * @return inquiry generator
     */
	protected ICanonMessageGenerator getInquiryGenerator() { return cameraInquiryGenerator; }

	/**
	 * Return the command generator.  Generates the Canon-specific camera commands.
	 * @return command generator
	 */
	protected ICanonMessageGenerator getCommandGenerator() { return cameraCommandGenerator; }

	/**
	 * Return the response processor.  Used to process the data received from the camera.
	 * @return response processor
	 */
	protected CanonResponseProcessor getResponseProcessor() { return cameraResponseProcessor; }
    
	/**
	 * Generate the SDK-specific queries for the camera in order to get an
	 * update for the specified command.
	 * 
	 * @param command The camera command to be queried
     * @param isStream Indicate whether the command is for a stream request
     * @return An array of requests to the camera for an update for the specified parameter.
	 * 
	 * @throws MessageHandlerException Generally thrown because the message
	 * generator has been unable to create the requested message.
	 */
	public CanonCameraParamChangeRequest[] getQueriesForOid(CanonCameraCommand command, boolean isStream) throws MessageHandlerException {
		return getInquiryGenerator().generateCommands(command);
	}

	/**
	 * Generate the camera commands for the specified command.
	 * @param command The camera command to be sent
	 * @return An array of requests to the camera
	 * @throws MessageHandlerException
	 */
	public CanonCameraParamChangeRequest[] getCommandsForOid(CanonCameraCommand command) throws MessageHandlerException {
		// Uses the command generator. getQueriesForOid uses the inquiry generator for the same
		// command type.
		return getCommandGenerator().generateCommands(command);
	}
	
	/**
	 * If necessary (i.e. the request was not a command and the camera did not report an
	 * error), process the data from the camera and update the Gear structures for the
	 * specific parameter(s).
	 * @param parentDevice
	 * @param req
	 * @param resp
	 */
	public void processCameraResponse(CanonCameraDevice parentDevice, CanonCameraParamChangeRequest req,
						CanonHttpCommandResponse resp) {
		// Responses to command messages and responses flagged as camera errors are dropped here.
		// Only data from inquiries reaches the response processor.
		if (!req.isCmdMessage() && !resp.isCameraError()) {
			// Only process data response when it's not a response to a command message AND not an error
			getResponseProcessor().processResponse(parentDevice, resp.getRespData());
		}
	}

	/**
	 * Only processes camera data
	 * 
	 * @param parentDevice
	 * @param responseData
	 */
    public void processCameraData(CanonCameraDevice parentDevice, String[] responseData) {
        // Unlike processCameraResponse, this does no command or error check. Callers must pass
        // response data only.
        getResponseProcessor().processResponse(parentDevice, responseData);
    }	
    
    /**
     * Get the SDK-specific keep-alive message(s).
     * 
     * @return The "ping" message(s) to be sent to the camera
     */
	public String[] getPingMsgs() {
		// A new array is made on each call, so callers may change it without affecting others.
		return new String[] { STREAM_REQUEST };
	}
	
	/**
	 * Update the Gear parameter object with a new value - this is done
	 * as the result of comms from the camera.
	 * @param parentDevice
	 * @param oidStr - OID of param to update
	 * @param newValue - new value
	 * @throws MessageHandlerException
	 */
	public void updateCameraParam(CanonCameraDevice parentDevice, String oidStr, Object newValue)
											throws MessageHandlerException {
        // Update device using info received from camera.
		// Retrieve device parameter from tree.
		Param<?> param = parentDevice.locateParam(OIDUtils.getFrom(oidStr));
        
        // An OID that does not resolve in the device tree is reported as an error rather than
        // skipped.
        if(param == null) {
        	throw new MessageHandlerException("Message Processing failed - invalid parameter " + oidStr);
        }
        
        // Is param a ParamNumber class
        if(param instanceof ParamNumber) {
        	// Only numeric parameters are checked against the device before writing. Values for
        	// other parameter kinds go straight to the compare-and-set below.
        	if(!parentDevice.validateParamChange(param, newValue)) {
        		throw new MessageHandlerException("Message Processing received invalid data " + 
        								newValue + " for parameter " + oidStr + ". ");
        	}
		}
        
        // Only element 0 is compared and written. When the camera reports the value already held,
        // setValue is skipped, so no Report update goes out for an unchanged value. newValue must
        // not be null, since equals is called on it.
        Object origValue = param.getValue(0);
        if (!newValue.equals(origValue)) {
            // Update the parameter in Gear
            try {
                param.setValue(parentDevice, newValue, 0, Param.UpdateType.Report);
            } catch(ParameterEncodingException e) {
                throw new MessageHandlerException("Message Processing failed to write new data " + 
                           newValue + " to parameter " + oidStr + ". ParameterEncodingException returned " + e);
            }
        }
	}
	
	/**
	 * Update the parameter constraint
	 * @param parentDevice
	 * @param oidStr
	 * @param newConstraint
	 * @throws MessageHandlerException
	 */
	public void updateParamConstraint(CanonCameraDevice parentDevice, String oidStr, Constraint newConstraint)
			throws MessageHandlerException {
		Param<?> param = parentDevice.locateParam(OIDUtils.getFrom(oidStr));
		if(param == null) {
			throw new MessageHandlerException("Message Processing failed - invalid parameter " + oidStr);
		}
		// The constraint the parameter currently holds is passed as the one to replace, so it is
		// swapped for newConstraint whatever it was.
		param.replaceConstraint(param.getConstraint(), newConstraint);
	}
	
    /*
     * Create the converters for this Protocol Adapter.
     */
	private void createConverters() {
	    // Called from the constructor, so the converters exist as soon as the instance does,
	    // before initialise() runs. Each one pairs a camera string array with a set of the
	    // matching UI integers.
	    wbModeConverter = new CanonStrConverter(CAM_WB_MODES,
	    		new HashSet<Object>(Arrays.asList(UI_WB_MODES)));
	    wbActionConverter = new CanonStrConverter(CAM_WB_ACTIONS,
	    		new HashSet<Object>(Arrays.asList(UI_WB_ACTIONS)));
	    onOffConverter = new CanonStrConverter(CAM_ON_OFF_VALUES,
	    		new HashSet<Object>(Arrays.asList(UI_ON_OFF_VALUES)));
	    // Auto/manual reuses the on/off UI values instead of a set of its own. CAM_AUTO_MODES must
	    // keep its order to stay in step with off (0) and on (1).
	    autoManualConverter = new CanonStrConverter(CAM_AUTO_MODES,
	    		new HashSet<Object>(Arrays.asList(UI_ON_OFF_VALUES)));
	    shutterModeConverter = new CanonStrConverter(CAM_SHUTTER_MODES,
	    		new HashSet<Object>(Arrays.asList(UI_SHUTTER_MODES)));
	    focusModeConverter = new CanonStrConverter(CAM_FOCUS_MODES,
	    		new HashSet<Object>(Arrays.asList(UI_FOCUS_MODES)));
	    focusActionConverter = new CanonStrConverter(CAM_FOCUS_ACTIONS,
	    		new HashSet<Object>(Arrays.asList(UI_FOCUS_ACTIONS)));
	    trackingModeConverter = new CanonStrConverter(CAM_TRACKING_MODES,
	    		new HashSet<Object>(Arrays.asList(UI_TRACKING_MODES)));
	}
	
	public CanonStrConverter getWbModeConverter() {
	    return wbModeConverter;
	}
	
	public CanonStrConverter getWbActionConverter() {
	    return wbActionConverter;
	}
	
	public CanonStrConverter getAutoManualConverter() {
	    return autoManualConverter;
	}

	public CanonStrConverter getOnOffConverter() {
	    return onOffConverter;
	}
	
	public CanonStrConverter getShutterModeConverter() {
	    return shutterModeConverter;
	}
	
	public CanonStrConverter getFocusModeConverter() {
	    return focusModeConverter;
	}
	
	public CanonStrConverter getFocusActionConverter() {
	    return focusActionConverter;
	}
	
	public CanonStrConverter getTrackingModeConverter() {
	    return trackingModeConverter;
	}
}
