package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.device.drivers.CameraLogger;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Shared base for the Canon devices in this package. It provides one logger per device and
 * null-tolerant helpers for reading and setting parameters by OID string.
 */
public abstract class BaseCanonDevice extends Device implements IAlwaysRemovableDevice {

	/**
	 * This runs as a field initializer, before any subclass constructor body. The logger is
	 * therefore named by whatever getPrimaryIdentifier() returns at that point.
	 */
	private CameraLogger log = CameraLogger.getLogger(getPrimaryIdentifier());
	private static final int DEFAULT_LOG_LEVEL = CameraLogger.LogLevel.INFO.getValue();


	public BaseCanonDevice(int port, GearFrame frame) {
		super(port, frame);
		// Every device starts at INFO, whatever level the logger would otherwise have.
		log.setLogLevel(DEFAULT_LOG_LEVEL);
	}


	public CameraLogger getLogger() {
		return log;
	}

	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}
	
	public ExternalObject getExternalObject(int oid)
	throws ExternalObjectException {
		// Both short overloads pass forceRefresh as false. Subclasses override the three-argument
		// form.
		return getExternalObject(oid, false, false);
	}
	
	public ExternalObject getExternalObject(int oid, boolean storeInCache)
	throws ExternalObjectException {	
		return getExternalObject(oid, storeInCache, false);
	}
	
	/** Convenience method to get the value of the param and handle any nullpointer exception that's thrown.
	 * @return The param value or <code>null</code>.  
	 */
	public Object getParamValue(String oid, int index)
	{
		// A missing parameter leaves this null, and the catch below turns that into a logged null
		// result. A null return can mean either a missing parameter or a null value.
		Param<?> param = locateParam(oid);

		try
		{
			return param.getValue(index);
		}
		catch (NullPointerException e)
		{
			log.exception(e, "getting param value for " + oid);
		}
		return null;
	}

	/** Convenience method to read JSON from a stream
	 * into a map.
	 * @param inStream the stream containing the JSON.
	 * @return The JsonMap represented by the JSON in the stream.
	 * @throws IOException 
	 */
	protected Map<String,Object> readMapFromStream(InputStream inStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Reads in 1 KB chunks until read() returns -1, so the whole stream is buffered in memory.
		byte[] inBytes = new byte[1024];

		try
		{
			int read = inStream.read(inBytes);
			while (read >= 0)
			{
				baos.write(inBytes, 0, read);
				read = inStream.read(inBytes);
			}
		}
		finally
		{
			// The stream is closed here, also when a read fails, so callers must not reuse it.
			inStream.close();
		}

		// Always decoded as UTF-8, whatever encoding the source used.
		String jsonString = new String(baos.toByteArray(), "UTF-8");

		Map<String,Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);

		return retMap;
	}

	/**
	 * Returns null when the parameter is missing, its value is null, or the value is not of the
	 * requested type. Each case is logged as an error instead of thrown.
	 */
	public <T> T getParamValue(String oid, int index, Class<T> type)
	{
		Param<?> p = locateParam(oid);
		T result = null;
		if (p != null)
		{
			Object value = p.getValue(index);
			if (value != null)
			{
				try {
					result = type.cast(value);
				} catch (ClassCastException e) {			
					log.error("Request to get " + type.getName() + 
							" value from parameter " + oid + " failed - return value is an instance of " + value.getClass());	
				}
			}
			else
			{
				log.error("Request to get " + type.getName() + 
						" value from parameter " + oid + " failed - value returned was null.");				
			}
		}
		else
		{
			log.error("Request to get " + type.getName() + 
					" value from parameter " + oid + " failed - unable to locate parameter.");
		}

		return result;
	}
	/** Convenience method to set the access of a param using the oid.
	 * @param oid the OID of the param to set in string format.
	 * @param access the access value, use one of the static access constants
	 * from the Param class as the parameter.
	 * @see Param#READ_ONLY_ACCESS
	 * @see Param#READ_WRITE_ACCESS
	 */
	public boolean setParamAccess(String oid, int access)
	{
		// An OID that does not resolve leaves nothing changed and returns false.
		Param<?> param = locateParam(oid);
		if (param != null)
		{
			param.setAccess(access);
			return true;
		}
		return false;
	}
}
