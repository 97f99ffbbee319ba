package com.tallarix.camera.canon.device.drivers;

/**
 * Wraps a message sent to the camera to record data about what is happening to it.
 *
 */
public class CanonSentCommand {
	private enum SendResult{
		INPROGRESS, SUCCESS, TIMEOUT, SEND_ERR, CAM_ERR, RX_ERR
	}
	private static String SEP = "\t";
	private String oid;
	private boolean isPoll;
	private CameraLogger log;
	private CanonCameraParamChangeRequest req;
	/**
	 * Stays -1 until sent() runs, so sent() must be called before any completion or timeout call
	 * for the elapsed times to mean anything.
	 */
	private long sendTimeStamp = -1;
	/**
	 * -1 means no completion time is recorded yet; close() fills it in only in that case.
	 */
	private int completeTimeMillis = -1;
	private SendResult result = SendResult.INPROGRESS;
	private boolean timeOut = false;
	private boolean complete = false;
	private boolean isResent = false;
	
	/**
	 * Constructor. The timer for this message starts when {@link #sent()} is called.
	 * 
	 * @param oid         oid of parameter to change
	 * @param canPoll     enabled polling for parameter change
	 * @param req         changeRequest
	 * @param log         the logger to use
	 */
	protected CanonSentCommand(String oid, boolean canPoll, CanonCameraParamChangeRequest req, CameraLogger log) {
		this.oid = oid;
		this.isPoll = canPoll;
		this.req = req;
		this.log = log;
	}
	
	/**
	 * Gets the OID this sent message is for.
	 * 
	 * @return   OID
	 */
	protected String getOid() {
		return oid;
	}
	
	/**
	 * Gets the underlying parameter change request.
	 * 
	 * @return    requested change
	 */
	protected CanonCameraParamChangeRequest getRequest() {
		return this.req;
	}
	
	/**
	 * Return true if the send process associated with this object has cleared and handled
	 * the reponse or not.
	 * 
	 * @return    complete state of this send operation
	 */
	protected boolean isComplete() {
		return complete;
	}
	
	/**
	 * return true if this is a polled state, false for a commanded state
	 * 
	 * @return isPolled state
	 */
	protected boolean isPoll() {
		return isPoll;
	}
	
	
	/**
	 * Returns true if this command is a resend
	 * 
	 * @return    true if resent, false if not
	 */
	protected boolean isResent() {
		return isResent;
	}
	
	/**
	 * Mark this send as actually sent, record the exact time point of when it was
	 * sent for timeout purposes. 
	 */
	protected void sent() {
		sendTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Call when the camera has answered this send with an error.
	 * 
	 * @param errMsg  error to display
	 * 
	 */
	protected void receivedError(String errMsg) {
		logMessageError(errMsg);
		setComplete(SendResult.CAM_ERR);
	}
	
	/**
	 * Call when the send has completed for setting the relevant completion state
	 */
	protected void completeReceived() {
		setComplete(SendResult.SUCCESS);
	}
	
	/**
	 * Call when the send has completed for an error trying to send it from the client.
	 * 
	 * @param errMsg  error to display
	 */
	protected void sendError(String errMsg) {
		logMessageError(errMsg);
		setComplete(SendResult.SEND_ERR);
	}
	
	/**
	 * Call when the send has completed for an error failing to decode the message from the 
	 * Camera. 
	 * 
	 * @param errMsg  error to display
	 */
	protected void rxError(String errMsg) {
		logMessageError(errMsg);
		setComplete(SendResult.RX_ERR);
	}
	
	/**
	 * call when this message has been viewed as timed out for stats purposes
	 * 
	 * @param     isResending flag to indicate if resend scheduled or not after
	 *            timeout
	 */
	protected void timeout(boolean isResending) {
		// A resend does not complete this send. It only sets isResent, and a later completion call
		// or resendTimeout() finishes it.
		if(isResending) {
			logMessageError("Timeout declared after "+(System.currentTimeMillis()-sendTimeStamp)+" resending message with same sequence number.");
			isResent = true;
		} else {
			logMessageError("Timeout declared after "+(System.currentTimeMillis()-sendTimeStamp)+" discarding message.");
			this.timeOut = true;
			setComplete(SendResult.TIMEOUT);
		}
	}
	
	/**
	 * call when this resent message has been viewed as timed out for the second (and last time)
	 * and we have stopped resending it
	 */
	protected void resendTimeout() {
		logMessageError("Timeout declared for resent message after "+(System.currentTimeMillis()-sendTimeStamp)+" discarding message.");
		this.timeOut = true;
		setComplete(SendResult.TIMEOUT);
	}
	
	/**
	 * Set the result of the complete send to the camera. Record things like the time when it was
	 * complete and the results for this complete send.
	 * 
	 * @param result  result of send
	 */
	private void setComplete(SendResult result) {
		// result and completeTimeMillis must be set before logResults(), which reads both.
		this.result = result;
		// The int cast holds elapsed times up to 2^31 ms, about 24.8 days.
		this.completeTimeMillis =  (int)(System.currentTimeMillis()-sendTimeStamp);
		this.complete = true;
		logResults();
	}

	
	/**
	 * Call to close this send and record that we finished regardless of status.
	 * 
	 */
	protected void close() {
		// A completed send was already logged by setComplete(), so it is not logged twice. Closing
		// an incomplete send logs it with result INPROGRESS.
		if(!complete) {
			if(completeTimeMillis < 0) {
				completeTimeMillis =  (int)(System.currentTimeMillis()-sendTimeStamp);
			}
			logResults();
		}
	}
	
	/**
	 * formats the result of this send as a line of tab delimited text and logs it
	 * unless the send succeeded
	 */
	private void logResults() {
		StringBuilder sb = new StringBuilder();
		sb.append("MSTAT").append(SEP);
		sb.append(oid).append(SEP);
		sb.append(result).append(SEP);
		sb.append(timeOut?"TO":"GD").append(SEP);
		sb.append(completeTimeMillis).append(SEP);
		// Only sends that did not succeed are logged, as in "MSTAT\t<oid>\tTIMEOUT\tTO\t5012\t"
		// with a trailing tab.
		if(result!=SendResult.SUCCESS) log.debug(sb.toString());
	}
	
	/**
	 * Call to log any error that was received
	 * 
	 * @param errMsg  error to display
	 */
	private void logMessageError(String errMsg) {
		log.warn("Failed to send message with OID " + oid + ": " + errMsg );
	}

}
