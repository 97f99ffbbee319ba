package com.tallarix.camera.canon.device.drivers;

/**
 * Canon HTTP request response.
 */
public class CanonHttpCommandResponse
{
	/////////////////////////////////////////////////////////////////////////
	// failure codes of sending an HTTP request other than connection
	/////////////////////////////////////////////////////////////////////////
	/** No address configured for the connection. */
	public final static int FAILURE_NO_HOST  	= -1;
	/** Timeout exception generated sending message */
	public final static int FAILURE_TIMEOUT  	= -2;
	/** The url for this command was not well formed */
	public final static int FAILURE_BAD_URL  	= -3;
	/** Got an IO Exception from the send operation */
	public final static int FAILURE_IO  		= -4;
	/** Got an IO Exception when trying to read the response */
	public final static int FAILURE_READ_RESPONSE = -5;
	/** Response read failed returned no data */
	public final static int FAILURE_NO_RESPONSE = -6;

	/////////////////////////////////////////////////////////////////////////
	// canon http response codes
	/////////////////////////////////////////////////////////////////////////
	public final static int HTTP_OK  	 	= 200;
	/**
	 * A 401 makes the connection's authorised send retry once with a digest header.
	 */
	public final static int HTTP_BAD_AUTH 	= 401;
	public final static int HTTP_OVERLOADED = 503;
	
	/////////////////////////////////////////////////////////////////////////
	// canon HTTP management response and error codes
	/////////////////////////////////////////////////////////////////////////
	public final static int CAM_OK 			 	 		= 0x00;
	/**
	 * Camera codes are given in hex but compared with a status value parsed as decimal, e.g. 0x12d
	 * is 301 and 0x1f7 is 503.
	 */
	public final static int ERROR_CAM_CONTROL_RIGHT 	= 0x12d;
	public final static int ERROR_CAM_CONTROL 			= 0x12f;
	public final static int ERROR_CMD_UNKOWN 			= 0x191;
	public final static int ERROR_PARAM_VAL 			= 0x193;
	public final static int ERROR_TIMEOUT 				= 0x194;
	public final static int ERROR_MISSING_PARAM 		= 0x196;
	public final static int ERROR_OPERATION_CONFLICT	= 0x198;
	public final static int ERROR_CLIENT_COUNT 			= 0x1f7;
	public final static int ERROR_INSUFFICIENT_PRIVILEGE= 0x1fb;
	public final static int ERROR_REFUSED 				= 0x1fc;
	public final static int ERROR_STANDBY 				= 0x1fd;
	public final static int ERROR_SWITCHING_STANDBY 	= 0x1fe;
	public final static int ERROR_SWITCHING_IDLE 		= 0x1ff;
	
	/**
	 * Result of sending a command to the camera. 
	 * Note this is not the camera response to the command.
	 */
	private boolean success;
	
	/** Http response code from the camera for sending this command, 200 is OK, 401 requires new authentication, 503 Overloaded */
	private final int responseCode;
	
	/** Response message from the camera if any. */ 
	private String responseMessage;
	
	/** The response data returned from this command.
	 * 	On an authentication failure this holds the new nonce and hash. */
	private final String[] respData;
	
	/** Did the camera return a LiveScope error */
	private boolean isErrorResponse;
	
	/**
	 * Private error code for LiveScope cameras.
	 */
	private int errorCode;

	/**
	 * Create a successful command submission event
	 * @param HTTP response code
	 * @param response message
	 * @param responseData
	 * @return {@link CanonHttpCommandResponse}
	 */
	public static CanonHttpCommandResponse getSuccessResponse(int responseCode, String responseMessage, String[] respData)
	{
		// Success means a response came back from the camera; the HTTP code may still be other
		// than 200.
		return new CanonHttpCommandResponse(true, responseCode, responseMessage, respData);
	}
	
	/**
	 * Create an unsuccessful command submission event with an error code and error message
	 * @param failReason
	 * @param errorMessage
	 * @return {@link CanonHttpCommandResponse}
	 */
	public static CanonHttpCommandResponse getFailureResponse(int failReason, String errorMessage)
	{
		// Failures carry one of the negative local codes and never have response data.
		return new CanonHttpCommandResponse(false, failReason, errorMessage, null);
	}
	

	public CanonHttpCommandResponse( boolean success, int responseCode, String responseMessage, String[] respData )
	{
		this.success = success;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.respData = respData;
	}

	/**
	 * @return boolean: Was the event able to be processed by the camera.
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * @return HTTP response code: 200, 401, 503 or negative local failures
	 */
	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * @return boolean whether the response code was OK i.e. 200
	 */
	public boolean isResponseOk()
	{
		if(responseCode==HTTP_OK) {
			return true;
		}
		return false;
	}

	/**
	 * @return boolean whether we received a bad authentication response
	 */
	public boolean isBadAuth()
	{
		if(responseCode == HTTP_BAD_AUTH) {
			return true;
		}
		return false;
	}

	/**
	 * @return boolean whether we received an overloaded response
	 */
	public boolean isOverloaded()
	{
		if(responseCode == HTTP_OVERLOADED) {
			return true;
		}
		return false;
	}

	/**
	 * @return boolean whether we received an response timeout
	 */
	public boolean isResponseTimeout()
	{
		// Timeout is reported only for failed responses, so a camera code cannot be mistaken for
		// it.
		if(!success && responseCode == FAILURE_TIMEOUT) {
			return true;
		}
		return false;
	}

	/**
	 * @return boolean whether we had an io exception when trying to send a command or read response
	 */
	public boolean isResponseIOError()
	{
		if(!success && (responseCode == FAILURE_IO || responseCode == FAILURE_READ_RESPONSE)) {
			return true;
		}
		return false;
	}

	/**
	 * @return the response message returned from the camera, 
	 * or an internal error message if sending failed.
	 */
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	/**
	 * @return the response data returned from the command, may be null.
	 */
	public String [] getRespData()
	{
		// Holds the trimmed body lines on 200, nonce and hash on 401, and an empty array for an
		// opened stream.
		return respData;
	}

	/**
	 * Add an error code to this response;
	 * @param errorCode
	 * @param errorMessage
	 */
	public void setCameraError(int errorCode, String errorMessage) {
		// The camera's message replaces the HTTP message, while the response code stays 200.
		this.errorCode = errorCode;
		this.responseMessage = errorMessage;
		this.isErrorResponse = true;
		// no longer successful, even though the transmission part was successful
		this.success = false;
	}
	
	/**
	  * @return boolean whether camera returned an error
	  */
	public boolean isCameraError() {
		return isErrorResponse;
	}

	/**
	 * @return the private LiveScope camera error code returned from the camera
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
