package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.protocol.CanonCommandType;

/** This class is an abstraction of a command or info request
 * to the Canon camera
 */
public class CanonCameraCommand {
	
	private String oidStr;
	private Object value;
	private CanonCommandType commandType;
	/**
	 * Defaults to false in every constructor except the four-argument one.
	 */
	private boolean reject;
	
	public CanonCameraCommand(String oid)
	{
		this(oid, null, CanonCommandType.Info);
	}
	
	public CanonCameraCommand(String oid, Object value)
	{
		// A null value makes an Info request and any non-null value makes a Control command. For
		// example, ("x", 5) is Control and ("x", null) is Info.
		this(oid, value, (value != null) ? CanonCommandType.Control : CanonCommandType.Info);
	}
	
	public CanonCameraCommand(String oid, Object value, CanonCommandType cmdType)
	{
		this(oid, value, cmdType, false);
	}
	
	/**
	 * All other constructors and factories funnel into this one. The command type must be non-null
	 * for isCommand() to work.
	 */
	public CanonCameraCommand(String oid, Object value, CanonCommandType cmdType, boolean reject)
	{
		super();
		this.oidStr = oid;
		this.value = value;
		this.commandType = cmdType;
		this.reject = reject;
	}
	
	public static CanonCameraCommand createInfoCommand(String oid)
	{
		return new CanonCameraCommand(oid, null, CanonCommandType.Info);
	}
	
	public static CanonCameraCommand createControlCommand(String oid, Object value)
	{
		return new CanonCameraCommand(oid, value, CanonCommandType.Control);
	}
	
	/**
	 * Menu commands are only produced by this factory or an explicit type. No constructor infers
	 * Menu from the value.
	 */
	public static CanonCameraCommand createMenuCommand(String oid, Object value)
	{
		return new CanonCameraCommand(oid, value, CanonCommandType.Menu);
	}

	/** Returns the string representation of the OID associated with
	 *  this command.
	 * @return the OID string
	 */
	public String getOidString()
	{
		return this.oidStr;
	}
	
	/** Returns the type of the command.
	 * @return the command type.
	 * @see CanonCommandType
	 */
	public CanonCommandType getType()
	{
		return this.commandType;
	}
	
	/** Determines whether this is a command or an info request.
	 * @return <code>true</code> if it is a command, otherwise <code>false</code>.
	 */
	public boolean isCommand()
	{
		// Whether a type counts as a command is decided by CanonCommandType, not here.
		return this.commandType.getIsCmd();
	}
	
	/** Gets the value associated with the OID
	 * @return the object representing the value.
	 */
	public Object getValue()
	{
		return this.value;
	}
	
	/** Sets whether or not this request should be rejected if additional requests
	 * are incoming.
	 * @param reject <code>true</code> if it is to be rejected if other requests exist for
	 * the same OID, otherwise <code>false</code>.
	 */
	public void setReject(boolean reject)
	{
		this.reject = reject;		
	}
	
	/** Determines whether this request should be rejected if additional requests
	 * are incoming.
	 * @return <code>true</code> if it is to be rejected, otherwise <code>false</code>
	 */
	public boolean isReject()
	{
		return this.reject;
	}
}
