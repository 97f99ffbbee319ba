package com.tallarix.camera.canon.device.drivers;

import com.tallarix.camera.canon.device.ICanonLoginStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * This class manages a connection to Canon camera HTTP server.
 * It sends commands to the camera's HTTP command UI and also creates a stream connection to receive messages from the camera.
 * 
 * The CanonHttpCommandConnection will attempt to open a connection with the camera using the supplied address, port and timeout.
 * 
 * Sending Messages
 * To send messages to the camera, use the send or sendAuthorised methods.
 * sendAuthorised performs the HTTP digest authentication using the URL path.
 * The HTTP request will time out according to the timeout millis.
 * 
 * Listening to Messages on Stream
 * To listen to the messages incoming on the stream connection, start the connection thread by using the start method.
 * The ICommandProcessor will process the incoming messages coming in on the stream connection.
 *
 */
public class CanonHttpCommandConnection implements Runnable
{
	/** Standard HTTP URL prefix */
	private static final String HTTP_PREFIX = "http://";
	/** late part of the url for the LiveScope restful command ui. */
	private static final String HTTP_ADDRESS_SUFFIX = "/-wvhttp-01-/";
	/** request method, we only use the GET request */
	private static final String HTTP_REQUEST_METHOD = "GET";
	/** Default start nonce count for HTTP digest authentication */
	private static final String DEFAULT_NONCE_COUNT = "00000001";
	/** Http  www-authenticate standard header field */
	private static final String HEADER_AUTH_RESP= "www-authenticate";
	/** Http  Authorization standard header field */
	private static final String HEADER_AUTH_REQ= "Authorization";
	/** Canon LiveScope camera private HTTP header field */
	private static final String HEADER_LIVE_SCOPE = "livescope-status";
	/** Setting the connection to get a streamed response */
	private static final String STREAM_PARAM = "type=stream";
	/** Default timeout millis for connecting to camera */
	private static final int DEFAULT_TIMEOUT_MILLIS = 1000;
	/** delay time between failures to connect to camera */
	private static final int DEFAULT_DELAY_MILLIS = 2000;
	/** Number of attempts to try connect before exiting the receive */
	private static final int DEFAULT_CONNECTION_ATTEMPTS = 10;
	/** Index of nonce value in value pair array */
	private static final int NONCE_INDEX = 0;
	/** Index of hash value in value pair array */
	private static final int HASH_INDEX = 1;
	
	/** the callback store for getting the camera username and password from the store */
	private ICanonLoginStore store;
	/** the command processor for the command api messages*/
	private ICommandProcessor processor;
	/** default login realm */
	private String realm;
	/** Value generated for client website per connection */
	private String cnonce = "";
	/** the host ip address */
	private String address;
	/** the comms port number */ 
	private String port;
	/** address with port number for this connection */
	private String socketAddress;
	/** the http connection used to receive the stream messages */
	private HttpURLConnection streamConnection;
	/** BufferedReader reads characters from the stream input stream */
	private BufferedReader inStream;
	/** the thread that executes the stream receive */
	private volatile Thread connectionThread;
	/** timeout in milli-seconds for connecting */
	private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
	/** the delay between failed connection attempts */
	private volatile int waitDelayMillis = DEFAULT_DELAY_MILLIS;
	/** a flag to indicate that this connection has been closed and can no longer be started */
	private volatile boolean isClosed;
	/** a flag to indicate that the connection thread is required to do an interruptable restart */
	private volatile boolean doRestart = false;
	/** the command executor logger*/
	private final CameraLogger log;
	/** camera command api url request path for the stream connection */
	private String streamRequestPath;

	/**
	 * Set up the CanonHttpCommandConnection that connects to the camera ip address and the HTTP port.
	 * The connection relies on a device specific implementation of ICommandProcessor to set the state of the device.
	 * @param {@link ICommandProcessor} that processes the commands from the connection.
	 * @param {@link String} camera ip address eg 10.50.70.88
	 * @param {@link String} port number that http LiveScope commands are sent on eg 49631
	 * @param {@link ICanonLoginStore} the implementation ICanonLoginStore for retrieving the user name and password from the store
	 * @param {@link String} the realm used for the digest authentication.
	 * @param {@link CameraLogger} logger used by the connection.
	 */	
	public CanonHttpCommandConnection(ICommandProcessor processor, String address, String port, ICanonLoginStore store, String realm, CameraLogger log)
	{
		this.processor = processor;
		this.log = log;
		this.address = address;
		this.port = port;
		this.store = store;
		this.realm = realm;
		String socketAddress = address;
		if(port != null && port != "")
			socketAddress += ":" + port;
		this.socketAddress =  socketAddress;
	}

	/**
	 * Get the url path to get the info from the camera when connecting for the event stream
	 * @return String url path
	 */
	public String getStreamRequestPath() {
		return streamRequestPath;
	}
	/**
	 * Set the url path to get the info from the camera when connecting for the event stream.
	 * @param streamRequestPath
	 */
	public void setStreamRequestPath(String streamRequestPath) {
		this.streamRequestPath = streamRequestPath;
	}
	
	/**
	 * Set the timeout for connection to camera.
	 * @param timeoutMillis
	 */
	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * @return the ip address of the connection
	 */
	public String getAddress() {
		return address;
	}
	/**
	 * @return the port number of the connection
	 */
	public String getPort() {
		return port;
	}
	
	/**
	 * @return the socket address "address:port"
	 */
	public String getSocketAddress() {
		return socketAddress;
	}
	
	/**
	 * Build the base connection url for the Canon Camera
	 * These urls start with 'http://' and then the ip address. eg. 'http://10.90.33.8'
	 * @return String base url
	 */
	public String getBaseUrl() {
		return HTTP_PREFIX + socketAddress + HTTP_ADDRESS_SUFFIX;
	}
	
	/**
	 * Generate the url query path from the endpoint path.
	 * the idea is that the devices command endpoint impls can use any other url info associated with the connection 
	 * without having to construct the url.
	 * @param String the url endpoint path 
	 * @return String url path
	 */
	public String getQueryPath(String endPath) {
		// This is the request URI that the digest is computed over and sent as uri=, so it must
		// match the path of the URL actually requested.
		return HTTP_ADDRESS_SUFFIX + endPath;
	}

	/**
	 * Convenience method to get the fully qualified URL for a command.
	 * @param urlString
	 * @return {@link URL} for the url command
	 * @throws {@link MalformedURLException}
	 */
	private URL formatUrl(String urlString) throws MalformedURLException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseUrl());
		// The endpoint path is appended with no separator, so it must not start with a slash.
		sb.append(urlString);
		return new URL(sb.toString());
	}
	
	/**
	 * @return whether destroyConnection has already been called or not. 
	 * Once connection is closed it cannot be restarted.
	 */
	public boolean isClosed()
	{
		return isClosed;
	}
	
	/**
	 * Is this connection thread active?
	 * @return boolean
	 */	
	public boolean isStarted()
	{
		// Reports false once the connection is closed, even while the old thread is still
		// finishing.
		if(connectionThread != null && connectionThread.isAlive() && !isClosed) {
			return true;
		}
		return false;
	}
	
	/**
	 * Start the processing commands thread as long as this connection has not been closed
	 */
	public void start()
	{
		if(isClosed)
			return;
		
		// A running thread is left alone; use restart to replace it.
		if(connectionThread != null && connectionThread.isAlive())
			return;
		
		// Cleared before the new thread starts, otherwise its run loop would exit at once.
		doRestart = false;
		connectionThread = new Thread(this);
		
		connectionThread.setName("HTTP Stream Processor Thread " + socketAddress);
		// Daemon, so an open stream never keeps the JVM alive.
		connectionThread.setDaemon(true);
		connectionThread.start();
	}
	
	/**
	 * Restart the processing commands thread, interrupting the stream if it is running.
	 */
	public void restart()
	{
		if(isClosed)
			return;
		
		if(connectionThread != null && connectionThread.isAlive()) {
			log.info("HTTP: Restarting thread for HTTP stream " + socketAddress + ".");
			// Set before disconnecting so that the IOException the reader thread gets is treated
			// as a restart, not as a lost connection, and run replaces the thread.
			doRestart = true;
			if(streamConnection != null) {
				// Disconnecting unblocks the readLine the stream thread is waiting in, since
				// stream reads have no timeout.
				streamConnection.disconnect();
				inStream = null;
			}
		}
		else {
			start();
		}
	}

	
	
	
	/**
	 * Stop the processing commands thread.
	 * The processor is notified of the disconnect if a stream connection was open.
	 */
	public void stop()
	{
		log.info("HTTP: Stopping stream from " + socketAddress);
		
		HttpURLConnection connection;
		BufferedReader is;
		
		// take local pointers of the stream
		connection = streamConnection;
		is = inStream;
		
		// let the thread know it should stop
		connectionThread = null;
		
		// if connected, then disconnect, this should stop the in stream read operation
		if(connection != null) {
			connection.disconnect();
			
			// if we have a handle on the stream then close it
			if(is !=null) {
				try {
					is.close();
				} catch (IOException ignore) {}
				inStream = null;
			}
			// clean up references
			streamConnection = null;
			// inform our listener that we have disconnected
			processor.disconnected();
		}
	}
	
	/**
	 * The connection exists as long as the processing thread is running and the stream connection is open.
	 * @return boolean True if this connection was successfully established with the remote host.
	 */
	public boolean isConnected()
	{
		if( isStarted() && streamConnection != null && inStream != null ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Call to permanently stop this connection, the connection will not be able to be restarted.
	 */
	public void destroyConnection()
	{
		if(isClosed)
			return;
		
		// let calls to restart know that this connection is being closed.
		isClosed = true;
		// Closed is set before stopping so that start and restart calls racing with this do
		// nothing.
		stop();
	}
	

	/**
	 * Shutdown the stream connection to the camera without setting the closed flag or stopping the thread.
	 * Used when recovering from an error rather than normal processing.
	 */
	private void closeConnection()
	{
		// Local copies, as in stop, so fields cleared by another thread do not change the checks
		// part way through.
		HttpURLConnection connection = streamConnection;
		BufferedReader is = inStream;
		
		if(connection != null) {
			// close the buffered reader if we were reading
			if(is !=null) {
				try {
					is.close();
				} catch (IOException ignore) {}
				inStream = null;
			}
			log.info("Closing connection to " + socketAddress);
			connection.disconnect();
			processor.disconnected();
			streamConnection = null;
		}
	}
	
	/**
	 * Open the HTTP stream connection with the camera using the stream request path and leave it open.
	 * The authentication is handled automatically.
	 * @return {@link CanonHttpCommandResponse} response from opening the connection.
	 */
	public CanonHttpCommandResponse openConnection()
	{
		// Only treated as open when both the connection and its reader exist.
		if(streamConnection != null && inStream != null) {
			return CanonHttpCommandResponse.getSuccessResponse(CanonHttpCommandResponse.HTTP_OK, "HTTP connection already established.", null);
		}
		// Goes through the authorised send, so a 401 challenge gets one retry with a digest
		// header.
		return sendAuthorised(getStreamRequestPath(), true);
	}

	/**
	 * Update the settings that are used by the receive stream thread to open its connection and handle errors.
	 * @param streamRequestPath
	 * @param timeoutMillis
	 * @param waitDelayMillis
	 */
	public void configure(String streamRequestPath, int timeoutMillis, int waitDelayMillis) {
		log.debug("HTTP: Configuring connection to " + socketAddress + 
				" streamRequestPath= " + streamRequestPath +
				" timeoutMillis=" + timeoutMillis +
				" waitDelay= " + waitDelayMillis);
		this.streamRequestPath = streamRequestPath;
		this.timeoutMillis = timeoutMillis;
		this.waitDelayMillis = waitDelayMillis;
	}
	
    public void disconnect() {
		// Only disconnects; the fields stay set, so isConnected can still report true until the
		// reader thread fails and cleans up.
		if(streamConnection != null) {
			streamConnection.disconnect();
		}
	}
	
	/**
	 * Send an HTTP GET request to the camera.
	 * For a stream request the connection is kept open as the stream connection.
	 * @param urlString
	 * @param nonce
	 * @param authHash
	 * @param isStream
	 * @return {@link CanonHttpCommandResponse} response from sending the command.
	 */
	public CanonHttpCommandResponse send(String urlString, String nonce, String authHash, boolean isStream)
	{
		// Only the address is checked; a missing port still produces a URL.
		if( getAddress() == null) {
			return CanonHttpCommandResponse.getFailureResponse(CanonHttpCommandResponse.FAILURE_NO_HOST, "No address configured.");
		}
		
		URL url;
		HttpURLConnection httpConnection = null;
		CanonHttpCommandResponse resp;

		if(isStream) {
			// The stream flag is added as an extra query parameter, so the stream path must
			// already contain a '?', e.g. path?a=1 becomes path?a=1&type=stream. The digest below
			// is computed over this extended path.
			urlString += "&" + STREAM_PARAM;
		}
		
		try
		{
			// create the url that this command will use
			url = formatUrl(urlString);
			httpConnection = (HttpURLConnection) url.openConnection();
			
			// request GET method
			httpConnection.setRequestMethod(HTTP_REQUEST_METHOD);	
            
			// set the timeout on the open and then the read
			httpConnection.setConnectTimeout(timeoutMillis); 
			// No read timeout on the stream: reads block until the camera sends an event, and a
			// timeout would end a quiet but healthy stream.
			if(!isStream) {
				httpConnection.setReadTimeout(timeoutMillis); 
			}			
			// add authorization if we already have a nonce
			if(nonce != null) {
				// With no nonce the request goes out unauthenticated; a camera that needs a login
				// answers 401 with the challenge that updateAuthentication reads.
				String authString = getAuthStr(urlString,nonce,authHash);
				httpConnection.setRequestProperty(HEADER_AUTH_REQ, authString);
			}
			// make the connection
			long start = System.currentTimeMillis();
			
			try {
				// Only a connect timeout maps to FAILURE_TIMEOUT; other connect errors fall to the
				// outer catch as FAILURE_IO.
				httpConnection.connect();
			} catch (SocketTimeoutException ex) {
				resp = CanonHttpCommandResponse.getFailureResponse(CanonHttpCommandResponse.FAILURE_TIMEOUT, "Timeout " + ex.getMessage() + " when trying to send url " + url.toString());
				return resp;
			} 
			long sendMillis = System.currentTimeMillis() - start;

			// A slow connect is only logged; the request still proceeds.
			if(sendMillis > timeoutMillis) {
				log.warn("Detected timeout after " + sendMillis + "ms when sending url " + url.toString());
			}
			// read the response
			try {
				// getResponseCode can itself throw, which is reported as FAILURE_READ_RESPONSE
				// rather than FAILURE_IO.
				if(httpConnection.getResponseCode() == CanonHttpCommandResponse.HTTP_OK) {
					String internalStatusStr =  httpConnection.getHeaderField(HEADER_LIVE_SCOPE);
					String[] internalStatus = {};
					if(internalStatusStr != null) {
						internalStatus = internalStatusStr.split(" ",2);
					}
					
					if(isStream) {
						// A stream success carries an empty data array, not null.
						resp = CanonHttpCommandResponse.getSuccessResponse(httpConnection.getResponseCode(), httpConnection.getResponseMessage(),new String[0]);
						// Did we get a camera error response?
						if(internalStatus.length > 1) {
							resp.setCameraError(Integer.parseInt(internalStatus[0]), internalStatus[1]);
							return resp;
						}
						
						// The connection is kept as the stream connection. Because inStream is now
						// set, the finally block leaves it open.
						this.streamConnection = httpConnection;
						inStream = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
					} else {
						// Reads the whole body until the server closes it; the read timeout bounds
						// each wait.
						String[] respStrings = readResponseFromWire(httpConnection.getInputStream());
						if(respStrings==null) {
							resp = CanonHttpCommandResponse.getSuccessResponse(CanonHttpCommandResponse.FAILURE_NO_RESPONSE, "Failed to read response from HTTP request.", null);
							return resp;
						}
						resp = CanonHttpCommandResponse.getSuccessResponse(httpConnection.getResponseCode(), httpConnection.getResponseMessage(), respStrings);
						// Did we get a camera error response?
						if(internalStatus.length > 1) {
							resp.setCameraError(Integer.parseInt(internalStatus[0]), internalStatus[1]);
						}
					}
	           } else if (httpConnection.getResponseCode() == CanonHttpCommandResponse.HTTP_BAD_AUTH) {
					
					// On 401 the data array holds the new nonce and the precomputed hash at
					// NONCE_INDEX and HASH_INDEX, which sendAuthorised reads for its retry.
					String[] authStrings = updateAuthentication(httpConnection, urlString);
					resp = CanonHttpCommandResponse.getSuccessResponse(httpConnection.getResponseCode(), "HTTP request failed with message: '" + httpConnection.getResponseMessage(), authStrings);
	            } else {
					resp = CanonHttpCommandResponse.getSuccessResponse(httpConnection.getResponseCode(), "HTTP request failed with message: '" + httpConnection.getResponseMessage(), null);
	            }
			}
			catch(IOException e) {
				resp = CanonHttpCommandResponse.getFailureResponse(CanonHttpCommandResponse.FAILURE_READ_RESPONSE, "Exception " + e.getMessage() + " when trying to read response from HTTP request.");
			}
		} catch (MalformedURLException e) {
			resp = CanonHttpCommandResponse.getFailureResponse(CanonHttpCommandResponse.FAILURE_BAD_URL, "MalformedUrlException " + e.getMessage() + " when trying to format url for command " + urlString);
		} catch (IOException e) {
			resp = CanonHttpCommandResponse.getFailureResponse(CanonHttpCommandResponse.FAILURE_IO, "IOException "
							+ e.getMessage()
							+ " when trying to send command "
							+ urlString
							+ " to "
							+ socketAddress);
			
		} finally {
			if( httpConnection != null) {
				// keep an opened stream connection alive for the stream reader
				if( !isStream || inStream == null) {
					httpConnection.disconnect();
				}
			}
		}
		return resp;
	}
	
	/**
	 * Send the request, handling an authentication failure by retrying once with the new nonce and hash.
	 * @param {@link String} urlString: the url that will be used to send the message to the camera
	 * @param isStream whether the request opens the stream connection
	 */
	private CanonHttpCommandResponse sendAuthorised(String urlString, boolean isStream) 
	{
		// Two passes at most: an unauthenticated request, then one retry with the challenge nonce.
		// A second 401 is returned to the caller.
		String nonce = null;
		String authHash = "";
		CanonHttpCommandResponse resp;
			
		resp = send(urlString, nonce, authHash, isStream);
		if (resp.getResponseCode() == CanonHttpCommandResponse.HTTP_BAD_AUTH) {
			// The data array is only filled this way by the 401 branch of send.
			nonce = resp.getRespData()[NONCE_INDEX];
			authHash = resp.getRespData()[HASH_INDEX];
			return send(urlString, nonce, authHash, isStream);
		}
		return resp;
	}
	
	public CanonHttpCommandResponse sendAuthorised(String urlString) 
	{
		return sendAuthorised(urlString, false);
	}
	
	
	/**
	 * Read a response from the wire, when response code is HTTP_OK 
	 * @param inputStream
	 * @return String[] response, trimmed and read into rows
	 * @throws {@link IOException}
	 */
	private String[] readResponseFromWire (InputStream inputStream) throws IOException 
	{
		BufferedReader in;
		String line;
		List<String> respStrings = null;
		
		if(inputStream !=null) {
			respStrings =  new ArrayList<String>();
			in = new BufferedReader(new InputStreamReader(inputStream));
			boolean canRead = true;
			while(canRead) {
				line = in.readLine();
				if(line != null) {
					// Lines are trimmed; blank lines are kept as empty strings so row positions
					// are kept.
					line = line.trim();
					respStrings.add(line);
				} else {
					canRead = false;
				}
			}
			in.close();
		}
		return respStrings.toArray(new String[0]);
	}

	/**
	 * If we got an authentication error message then update the authentication in the client
	 * @param {@link HttpURLConnection} the httpConnection with information to read new authentication nonce
	 * @param {@link String} urlString: the message we attempted to send that produced the auth error.
	 * @return {@link String[]} the new authentication nonce and hash.
	 */
	private String[] updateAuthentication(HttpURLConnection connection, String urlString) 
	{
		String newNonce;
		String authHash;

		String authHeader = connection.getHeaderField(HEADER_AUTH_RESP);
		// Splits the challenge header on commas, '=' with optional spaces and quotes, semicolons,
		// spaces and quotes, so each key token is followed by its value. For Digest realm="r",
		// nonce="abc" the token after "nonce" is abc.
		List<String> authStrList = Arrays.asList(authHeader.split(", |,| = \"|= \"| =\"|=\"| = |= |=|;| |\""));
		newNonce = authStrList.get(authStrList.indexOf("nonce") + 1);
		// The hash is for the same path that send will use in the uri= field, including any stream
		// parameter.
		authHash = generateResponseHash(newNonce, getQueryPath(urlString));
		return new String[] { newNonce, authHash };
	}
	
	/**
	 * Calculate the Http Digest authentication to send up to the camera
	 * using the MD5 Message-Digest algorithm
	 * @param nonce: nonce from the authentication header of the camera
	 * @param path: the url query path for the request
	 * @return {@link String} the digest hash
	 */
	private String generateResponseHash(String nonce, String path) 
	{
		MessageDigest hashGen;
		String hash = null;
		try {
			// Standard digest with qop=auth: MD5(user:realm:pass), MD5(method:uri), then MD5 of
			// the first hash, nonce, nc, cnonce, "auth" and the second hash.
			hashGen = MessageDigest.getInstance("MD5");
			
			// get md5 in hex for stored username:realm:password
			hashGen.update(
				(getUser() + ":" + realm + ":" + getPass()).getBytes("UTF-8"));
			// digest() resets the MessageDigest, so the same instance is reused for each of the
			// three hashes. Hex is lowercased to match digest hex form.
			String partA = DatatypeConverter.printHexBinary(hashGen.digest()).toLowerCase();
			
			// get md5 for hex encoding of 'method:uri-path' combination for the request
			hashGen.update(("GET:"+path).getBytes("UTF-8"));
			String partB = DatatypeConverter.printHexBinary(hashGen.digest()).toLowerCase();
			
			// get md5 for 'partA:nonce:nc:cnonce:auth:partB' in hex format
			String responseStr = partA + ":" + nonce + ":" + DEFAULT_NONCE_COUNT
					+ ":" + cnonce + ":auth:" + partB;
			hashGen.update(responseStr.getBytes("UTF-8"));
			hash = DatatypeConverter.printHexBinary(hashGen.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			log.exception(e, "The MD5 hash algorthim was not found");
		} catch (UnsupportedEncodingException e) {
			log.exception(e, "UTF-8 Encoding not supported");
		}
		return hash;
	}

	/**
	 * Generate the Authentication string that is sent to the camera.
	 * @param path: the endpoint path after the base url
	 * @param nonce: nonce from the authentication header of the camera
	 * @param authHash: the digest hash calculated for the request
	 * @return {@link String} the authentication message send in the header
	 */
	private String getAuthStr(String path, String nonce, String authHash) 
	{
		// The uri, nc and cnonce sent here must be the same values hashed in generateResponseHash,
		// or the camera rejects the response.
		return String.format(
				"Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", algorithm=\"MD5\", response=\"%s\", qop=auth, nc=%s, cnonce=\"%s\"",
				getUser(),
				realm,
				nonce,
				getQueryPath(path),
				authHash,
				DEFAULT_NONCE_COUNT,
				cnonce);
	}
	
	/**
	 * @return the username stored for this connection
	 */
	private String getUser() 
	{
		try {
			// Storage failures are logged and give null rather than propagating to the request.
			return store.getUsername();
		} catch (StorageException e) {
			log.error("Failed to get the camera username from storage: " + e.getMessage());
		} catch (IllegalStateException e) {
			log.error("Failed to get the camera username from storage as the node no longer exists.");
		}
		return null;
	}

	/**
	 * @return the password stored for this connection
	 */
	private String getPass() 
	{
		try {
			return store.getPassword();
		} catch (StorageException e) {
			log.error("Failed to get the camera password from storage: " + e.getMessage());
		} catch (IllegalStateException e) {
			log.error("Failed to get the camera password from storage as the node no longer exists.");
		}
		return null;
	}
	/**
	 * Open the stream connection and process the incoming commands, retrying failed connections
	 * up to the maximum number of attempts unless the thread is stopped, closed or restarted.
	 */
	@Override
	public void run() 
	{
		boolean connectFail = false;
		int connectionAttempts = 0;
		CanonHttpCommandResponse resp = null;
		
		// The attempt counter counts every pass, including connections that succeeded and later
		// dropped, so the thread exits after DEFAULT_CONNECTION_ATTEMPTS passes in total.
		while(connectionThread == Thread.currentThread() && !isClosed && !doRestart && connectionAttempts < DEFAULT_CONNECTION_ATTEMPTS) {
			connectionAttempts ++;
			// connect or reconnect to the camera, this method will open the inputStream to the command api paths
			resp = openConnection();
			// A connection counts as made only when the request went out, returned 200 and carried
			// no camera error.
			if(resp.isSuccess() && resp.isResponseOk() && !resp.isCameraError()) {
				// A stop or destroyConnection while the request was open leaves the stream it
				// opened to this thread, which closes it instead of reporting a connection.
				if(connectionThread != Thread.currentThread()) {
					closeConnection();
					break;
				}
				log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - successfully connected. ");
				connectFail = false;
				processor.connected();
				// connected correctly so do processing of the command stream until this thread is stopped
				try {
					processCommands();
				} catch (IOException e) {
					// After a restart or stop the read fails because the connection was
					// disconnected deliberately, so no failure is reported.
					if(!doRestart && connectionThread != null) {
						// we failed to read the stream so tell the client we've disconnected and reconnect
						closeConnection();
						log.exception(e," connection to " + socketAddress + " was lost");	
						log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - CONNECTION LOST." );	
						connectFail = true;
					}
				}
			} else {
				// we failed to connect
				closeConnection();
				log.error(" connecting to " + socketAddress + ": " + resp.getResponseCode() + " - " + resp.getResponseMessage());	
				log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - CONNECT FAIL." );	
				connectFail = true;
				// Read once, so a configure call during the wait does not change the delay in use.
				final int delay = waitDelayMillis;
				if(delay > 0) {
					// wait before recalling this loop to retry the connection
					// but only if we are still allowing this thread to be started
					if( connectionThread == Thread.currentThread() && !isClosed ) {
						log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - WAIT " + delay + " before reconnecting." );	
						try {
							// An interrupt just ends the wait early; the loop conditions are
							// checked again.
							Thread.sleep(delay);
						}
						catch (InterruptedException ignore) {}
					}
				}
			}
			// The second argument is true only on the last allowed attempt. Failures caused by a
			// restart are not reported.
			if(connectFail && !doRestart) {
				// report the failure, flagging whether this was the last attempt
				processor.connectFailed(resp, connectionAttempts >= DEFAULT_CONNECTION_ATTEMPTS);
			}
		}

		// on a restart request replace this thread with a new one
		if(doRestart && connectionThread == Thread.currentThread() && !isClosed) {
			doRestart = false;
			
			if(connectionThread == Thread.currentThread() && !isClosed) {
				// stop this thread and its connection and create a new one, the current one is out of date
				log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - RESTARTING NEW THREAD.");
				stop();
				start();
			}
		}
		log.info("HTTP: Thread " + Thread.currentThread().getId() + " " + socketAddress + " - THREAD EXITING." );
	}
	
	/**
	 * Loop reading the lines from the stream connection and passing each complete block to the processor.
	 * The loop stops when the thread is stopped, the stream ends or the processor asks to close the stream.
	 * @throws {@link IOException} 
	 */
	private void processCommands() throws IOException
	{
		String line;
		List<String> respStrings = new ArrayList<String>();
		// A local copy, as in stop: restart clears inStream while this thread is still reading.
		BufferedReader in = inStream;
		
		while(connectionThread == Thread.currentThread()) { 
			// Blocks without a timeout until data arrives or the connection is disconnected.
			line = in.readLine();
			if(line == null) {
				log.info("Stream from camera ended");
				// stop clears connectionThread, so run exits instead of reconnecting when the
				// camera ends the stream.
				stop();
				return;
			}	
			line = line.trim();
			respStrings.add(line);
			// process the collected lines once no more data is waiting
			if(!in.ready()) {
				// A false result from the processor ends the stream the same way as the camera
				// closing it.
				if(!processor.readAndProcessCommand(respStrings.toArray(new String[0]))) {
					log.info("Stream thread close requested");
					stop();
					return;
				}
				respStrings =  new ArrayList<String>();
			}
		}
	}
}
