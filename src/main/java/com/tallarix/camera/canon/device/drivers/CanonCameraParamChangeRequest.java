/*
 * Holds one request addressed by an OID string and a URL string, flagged as either a command or an
 * inquiry, along with flags for whether an update is allowed and whether the change is rejected.
 * Retry state is a countdown. setPolling or setRetries sets the count, and each retryOnFail call
 * uses up one retry. updateFrom overwrites this request with another one's settings, but it keeps
 * polling only when both requests are polling.
 */
package com.tallarix.camera.canon.device.drivers;

public class CanonCameraParamChangeRequest {

    public final static int INDEX_ENTIRE_ARRAY = -1;
    public final static boolean DEFAULT_UPDATE_ALLOWED = true;
    
    private String oidString;
    private String urlString;
    private boolean updateAllowed;
    private boolean rejectChange;
    private boolean isCmdMessage;
    private boolean pollingMessage;
    private int retries;

    /**
     * Command and inquiry requests differ only in the isCmd flag. Both start with updates allowed,
     * rejection off, polling off and zero retries.
     */
    public static CanonCameraParamChangeRequest getRequestForCommand(String oidString, String urlString) {
        return new CanonCameraParamChangeRequest(oidString, urlString, true, DEFAULT_UPDATE_ALLOWED, false);
    }
    
    public static CanonCameraParamChangeRequest getRequestForInquiry(String oidString, String urlString) {
        return new CanonCameraParamChangeRequest(oidString, urlString, false, DEFAULT_UPDATE_ALLOWED, false);
    }

    /**
     * Leaves retries at 0 and pollingMessage false until setPolling or setRetries is called.
     */
    public CanonCameraParamChangeRequest(String oidString, String urlString, boolean isCmd, boolean updateAllowed, boolean rejectChange) {
        this.oidString = oidString;
        this.urlString = urlString;
        this.isCmdMessage = isCmd;
        this.updateAllowed = updateAllowed;
        this.rejectChange = rejectChange;
    }

    public String getOidString() {
        return oidString;
    }

    public boolean isUpdateAllowed() {
        return updateAllowed;
    }

    public void setUpdateAllowed(boolean updateAllowed) {
        this.updateAllowed = updateAllowed;
    }

    public boolean isRejectChange() {
        return rejectChange;
    }

    public void setRejectChange(boolean rejectChange) {
        this.rejectChange = rejectChange;
    }

    public boolean isPollingMessage() {
        return pollingMessage;
    }

    /**
     * Polling requests get no retry, and non-polling ones get exactly one.
     */
    public void setPolling(boolean poll) {
        pollingMessage = poll;
        if (poll) {
            retries = 0;
        } else {
            retries = 1;
        }
    }

    public boolean isCmdMessage() {
        return isCmdMessage;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
    
    /**
     * Uses up one retry per call. Starting from 1, the first call returns true and leaves 0, and
     * the next call returns false.
     */
    public boolean retryOnFail() {
        if (retries > 0) {
            retries--;
            return true;
        } else {
            return false;
        }
    }
    
    public void updateFrom(CanonCameraParamChangeRequest req) {
        this.oidString = req.getOidString();
        this.urlString = req.getUrlString();
        this.isCmdMessage = req.isCmdMessage();
        this.retries = req.getRetries();
        this.updateAllowed = req.isUpdateAllowed();
        this.rejectChange = req.isRejectChange();
        // The AND means a polling request that is updated from a non-polling one stops polling. A
        // non-polling request never becomes polling this way.
        this.pollingMessage = req.isPollingMessage() && pollingMessage;
    }

    public String getUrlString() {
        return urlString;
    }

}
