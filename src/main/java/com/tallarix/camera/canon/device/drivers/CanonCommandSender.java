package com.tallarix.camera.canon.device.drivers;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.device.ICanonLoginStore;
import com.tallarix.camera.canon.device.ParamChangeQueue;
import com.tallarix.camera.canon.protocol.CanonProtocolAdapter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.IMustBeClosed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * a class which is responsible for sending HTTP commands to the Canon Camera and handling the responses
 * QOS is not honoured by this class - if a message is missed here, it is still
 * expected that the calling logic will control polls etc as necessary
 **/
public class CanonCommandSender implements IMustBeClosed, ICommandProcessor
{
  /**
   * if the sender is run for longer than this number of milliseconds
   * then provide a log of how long and what was done
   */
  private static final int RUN_MILLIS_TO_LOG = 500;

  /**
   * the HTTP realm to use for Basic Auth credentials
   */
  private static final String HTTP_REALM = "Operator";
  
  /**
   * how long to wait since last message received before listing comms as down
   */
  public static final int HEARTBEAT_TIMEOUT_MILLIS = 60000;
  
  /**
   * default inter-command wait time
   */
  private static final int DEFAULT_MSG_GAP_MILLIS = 50;
  
  /**
   * default command timeout time
   */
  private static final int DEFAULT_MSG_TIMEOUT_MILLIS = 1000;
  
  /**
   * how long to wait to give the camera a break after a SET message before sending any Inquires;
   * also used as the wait when taking a message from a queue
   */
  private static final int FOLLOW_ON_DELAY = 600;

  /**
   * the gap to enforce between HTTP commands here
   */
  private final int cfgMsgGapMillis;

  /**
   * what to set the HTTP timeout for sending a message, in order to detect missed responses
   */
  private final int cfgMsgTimeoutMillis;

  /**
   * the current setting for how long to wait (and how often to retry)
   */
  private int activeMsgTimeoutMillis;

  /**
   * the address to which commands should be addressed
   */
  private String camAddress;
  
  /** 
   * the port number
   */
  private String camPort;
  
  /**
   * the log to use
   */
  private CameraLogger log;
  
  /**
   * the Http Connection to use to send commands to the camera
   */
  private CanonHttpCommandConnection connection;
  
  /**
   * the device for callbacks when an response is received
   */
  protected CanonCameraDevice device;

  /**
   * the main thread that will run to send the commands
   */
  private QueueThread sender = new QueueThread("Canon Camera Sender", 1, true, HEARTBEAT_TIMEOUT_MILLIS);
  
  /**
   * whether the sender is currently in progress
   */
  private volatile boolean inProgress = false;

  /**
   * whether the socket adapter is currently allowed to connect. This should only be set true when connecting and 
   * false on disconnect, so that on multiple events we don't get thrown when the socket is disconnected.
   */
  private volatile boolean canKeepAlive = true;

  /**
   * whether a connection to the camera exists and messages have been received in a timely manner
   */
  private volatile boolean isConnected;

  /**
   * whether any messages have been received from the camera 
   */
  private volatile boolean hasMessages;

  /**
   * whether any valid messages have been received from the camera 
   */
  private volatile boolean hasValidMessages;
  
  /**
   * the time at which the last message from the camera was received
   */
  private long lastRxTime;

  /**
   * the time at which the last _valid_ message from the camera was received
   */
  private long lastRxGoodTime;
  
  /**
   * the queue of parameter changes and query requests that need to be performed on Canon
   * these commands represent intentional changes from the front end or explicit polling
   */
  private ParamChangeQueue changeQueue = new ParamChangeQueue();

  /**
   * the secondary queue of polling requests; it is only served when the change queue is empty
   */
  private ParamChangeQueue pollque = new ParamChangeQueue();
  
  /**
   * the protocol adapter to use
   */
  private CanonProtocolAdapter protocolAdapter;
  
  /**
   * the scheduler that is used to send off messages after a delay
   */
  private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  
  /**
   * the store of login details
   */
  private ICanonLoginStore store;
  
  /**
   * constructor
   * @param device the handler responsible for the callbacks when responses are received
   * @param settings the settings to use
   * @param store  the store of login credentials to use
   */
  public CanonCommandSender(CanonCameraDevice device, ConnectionSettings settings, ICanonLoginStore store)
  {
    this(device, settings, store, DEFAULT_MSG_GAP_MILLIS, DEFAULT_MSG_TIMEOUT_MILLIS);
  }
  
  /**
   * constructor
   * @param device the handler responsible for the callbacks when responses are received
   * @param settings the connection settings to use
   * @param store  the store of login credentials to use
   * @param msgGapMillis the gap to enforce between messages in milliseconds
   * @param msgTimeoutMillis the timeout to enforce on send of a message in milliseconds
   */
  public CanonCommandSender(CanonCameraDevice device, ConnectionSettings settings, ICanonLoginStore store, 
      int msgGapMillis, int msgTimeoutMillis)
  {
    this.device = device;
    this.log = device.getLogger();
    this.store = store;
    cfgMsgGapMillis = msgGapMillis;
    cfgMsgTimeoutMillis = msgTimeoutMillis;
    // The active timeout starts at the configured value, and connect() uses it for both connection
    // timeouts.
    activeMsgTimeoutMillis = cfgMsgTimeoutMillis;

    // The address and port are kept as the strings read from the settings, and are passed to the
    // connection unchanged.
    camAddress = settings.getSetting("address");
    camPort = settings.getSetting("port");
    
    protocolAdapter = CanonProtocolAdapter.getInstance();
  }

  /**
   * enforce initial messages after connection established
   */
  private void initConnection()
  {
    // The heartbeat starts from now, so a stale time from an earlier session cannot trip
    // updateConnection straight away.
    lastRxTime = System.currentTimeMillis();
    lastRxGoodTime = lastRxTime;

    // Resetting these means the next good message sets the device online again.
    hasMessages = false;
    hasValidMessages = false;
    
    poll();
  }
  
  /**
   * retrieve the last known connection state
   * @return true if connected
   */
  public boolean isConnected()
  {
    return isConnected;
  }
  
  /**
   * retrieve whether connection can be maintained
   * @return true if can maintain the connection
   */
  public boolean canKeepAlive()
  {
    return canKeepAlive;
  }
  
  /**
   * connect to the camera.
   * Note that the connection is async, so when this returns, we may not have connected
   * Callbacks will update the device when the connection is established.
   */
  public void connect()
  {
    device.setCommsDisconnected(false);
    
    connection = new CanonHttpCommandConnection(this, camAddress, camPort, store, HTTP_REALM, log);

    // The connection is configured with the URL of the first request generated for the "all" info
    // query.
    CanonCameraParamChangeRequest[] reqForOid = getCameraQueryForParam(CanonCameraCommand.createInfoCommand("all"), false);
     
    //while connecting the response and timeout are both set to the active timeout
    connection.configure(reqForOid[0].getUrlString(), activeMsgTimeoutMillis, activeMsgTimeoutMillis);
    connection.start();
  }
  
  /**
   * called when the connection to the camera has been established
   */
  @Override
  public void connected()
  {
    // This re-enables sending after connectFailed gave up or after disconnect(false).
    canKeepAlive = true;
    isConnected = true;
    device.setCommsOffline(false);
    initAfterConnect();
  }
  
  /**
   * called to reconnect the camera
   */
  public void reconnect()
  {
    if (connection != null)
    {
      clearQueue(true);
      clearQueue(false);
      device.setCommsDisconnected(false);
      device.setCommsOffline(true);
      // This resets the message flags, so the first good reply after the restart marks the device
      // online.
      disconnected();
      connection.restart();
    }
    else
    {
      connect();
    }
    // This only queues the heartbeat while canKeepAlive is true. Otherwise the call does nothing.
    poll();
  }
  
  /**
   * disconnect from the camera 
   * Note that the connection is async, so when this returns, we may not have disconnected
   * Callbacks will update the device when the connection is disconnected.
   * @param canReconnect whether the connection is allowed to reconnect
   */
  public void disconnect(boolean canReconnect)
  {
    canKeepAlive = canReconnect;
    // When not connected, only the keep-alive flag changes. The queues and the connection are left
    // as they are.
    if (isConnected)
    {
      clearQueue(true);
      clearQueue(false);
      connection.stop();
      device.setCommsDisconnected(true);
    }
  }
  
  /**
   * callback for when the connection to the Canon camera has been closed
   */
  @Override
  public void disconnected()
  {
    log.info("Device disconnected from camera.");
    isConnected = false;
    hasMessages = false;
    hasValidMessages = false;
  }

  /**
   * send an inquiry to check connection is active
   */
  public void poll()
  {
    poll("params.camera.name");
  }

  /**
   * Poll the camera with a given query
   * @param inqOid the Parameter to query for
   */
  public void poll(String inqOid)
  {
    if (canKeepAlive)
    {
      String messages[] = new String[]{inqOid};
      CanonCameraParamChangeRequest[] reqList = getRequestList(messages, true);
      
      if(reqList != null)
      {
        for (CanonCameraParamChangeRequest req : reqList)
        {
          sendParamChange(req, true, false);
        }
      }
    }
  }
  
  /**
   * update the connection status based upon last message received;
   * a timed out connection sets the device offline and disconnects without allowing reconnection
   */
  public void updateConnection()
  {
    long timeSinceLast = System.currentTimeMillis() - lastRxTime;
    
    // Any message, good or bad, resets this timer. After 60 s of silence the device goes offline
    // and reconnection is forbidden until connected() runs again.
    if (isConnected && timeSinceLast >= HEARTBEAT_TIMEOUT_MILLIS)
    {
      log.info("No Good message received for last " + HEARTBEAT_TIMEOUT_MILLIS + "ms - setting comms bad");
      device.setCommsOffline(true);
      disconnect(false);
    }
  }
  
  /**
   * set the time at which last message from camera was received.
   * we use this time to reset connection to good state on reception of good message.<br>
   * note we track both if any message has ever been received, and if any good message has ever been received
   * since losing comms.<p>
   * Good message resets device to online<br>
   * Bad message => set comms bad if no good message has been received within the heartbeat timeout<br>
   * updateConnection will consider whether device should be offline if message not received.
   * @param rxTime the time at which the message was received
   * @param isGood whether this is a good message (as opposed to a valid response to an invalid request)
   */
  public void setLastRxTime(long rxTime, boolean isGood)
  {
    if(!isGood)
    {
      log.info("Message received: Bad");
    }

    // Bad messages still refresh lastRxTime, so any response at all keeps updateConnection from
    // timing the link out.
    lastRxTime = rxTime;
    if (!hasMessages)
    {
      hasMessages = true;
    }
    if (isGood)
    {
      lastRxGoodTime = rxTime;
      // Comms are set good only on the first good message since the flags were reset, not on every
      // good message.
      if (!hasValidMessages)
      {
        log.info("Message received - setting device online");
        hasValidMessages = true;
        device.setCommsGood(true);
      }      
    }
    else if (hasValidMessages && (System.currentTimeMillis() - lastRxGoodTime) >= HEARTBEAT_TIMEOUT_MILLIS)
    {
      hasValidMessages = false;
      device.setCommsGood(false);
    }
  }
  
  /**
   * retrieve the protocol adapter
   * @return the protocol adapter
   */
  public CanonProtocolAdapter getProtocolAdapter()
  {
    return protocolAdapter;
  }
  
  /**
   * generate an array of requests for the provided list of values 
   * @return the messages to send. null if no messages can be determined
   */
  protected CanonCameraParamChangeRequest[] getRequestList(String oidList[], boolean isPoll)
  {
    // Null is returned both for null or empty input and when no OID produced any request. The
    // results for all OIDs are merged into one array.
    if (oidList == null || oidList.length <= 0)
    {
      return null;
    }
    CanonCameraParamChangeRequest resultList[] = null;
    ArrayList<CanonCameraParamChangeRequest> reqList = new ArrayList<>(oidList.length);
    for (String oid : oidList)
    {
      CanonCameraParamChangeRequest reqForOid[] = getCameraQueryForParam(CanonCameraCommand.createInfoCommand(oid), isPoll);
      if (reqForOid != null)
      {
        for (CanonCameraParamChangeRequest req : reqForOid)
        {
          reqList.add(req);
        }
      }
    }
    if (!reqList.isEmpty())
    {
      resultList = new CanonCameraParamChangeRequest[reqList.size()];
      reqList.toArray(resultList);
    }
    return resultList;
  }

  /**
   * add a command to the queue and start running sender thread if required
   * @param req the request to handle
   * @param isPoll whether this is a polling message, as opposed to a user message
   * @param toFront whether to add this message to the front of the list (ie before previously queued messages)
   */
  public void sendParamChange(CanonCameraParamChangeRequest req, boolean isPoll, boolean toFront)
  {
    // Requests are dropped silently before the first connect() or after a disconnect that forbids
    // reconnection.
    if (!canKeepAlive || connection == null)
    {
      return; //we've been asked to close, no can handle
    }
    // Enqueueing and the start check share the sender lock with the runner's finally block, so
    // clearing inProgress cannot interleave with this put-and-start.
    synchronized (sender)
    {
      if (isPoll)
      {
        if (toFront)
        {
          pollque.putFirst(req);
        }
        else
        {
          pollque.put(req);
        }
      }
      else
      {
        if (toFront)
        {
          changeQueue.putFirst(req);
        }
        else
        {
          changeQueue.put(req);
        }
      }
      startSender();
    }
  }
  
  /**
   * send a command to the camera after a delay<p>
   * NB this is how command/inquire on change is implemented 
   * @param req the request to process
   * @param isPoll is this request a polling request (vs a value update request)
   * @param delayMillis how long to wait before sending the request
   */
  public void sendParamChangeAfterDelay(final CanonCameraParamChangeRequest req, final boolean isPoll, int delayMillis)
  {
    // canKeepAlive is checked here at scheduling time, and again by sendParamChange when the task
    // runs.
    if (!canKeepAlive)
    {
      return; //we've been asked to close, no can handle
    }
      
    scheduler.schedule(
        new Runnable()
        {

          @Override
          public void run()
          {
            if (isPoll)
            {
              // A delayed poll is dropped while a change for the same OID is pending. That change
              // will queue its own inquiry once it succeeds.
              if (!changeQueue.isChangePending(req.getOidString()))
              {
                sendParamChange(req, isPoll, false);
              }
            }
            else
            {
              sendParamChange(req, isPoll, false);
            }
          }
        },
        delayMillis,
        TimeUnit.MILLISECONDS);
  }
  
  /**
   * close this object and terminate all associated processes
   */
  @Override
  public void close()
  {
    disconnect(false);
    // disconnect stops the connection only while connected, so a pending or retrying connect is
    // ended here too.
    if (connection != null)
    {
      connection.destroyConnection();
    }
    scheduler.shutdownNow();
  }
  
  /**
   * send a command or query to the camera as represented by the CanonCameraCommand
   * <p>
   * Note that if the command is reject change then it's sent (it might be success or cancelled, we want
   * the camera's response) but no params are changed
   * </p>
   * <p>
   * Note that messages are added to the send queue, to allow them to be performed synchronously
   * </p>
   * @param command the command that should be executed at the camera
   * @return false if the change was not made at the camera, true otherwise
   */
  public boolean sendCommandToCamera(CanonCameraCommand command)
  {
    boolean reject = command.isReject();
    CanonCameraParamChangeRequest messages[] = getCameraMessageForParam(command, false);
    if (messages != null)
    {
      for (CanonCameraParamChangeRequest req : messages)
      {
        if (req != null)
        {
          sendParamChange(req, false, false);
          // Reject is ORed across all generated requests, and the command's own flag is kept if it
          // was already set.
          reject = req.isRejectChange() || reject;
        }
      }
      command.setReject(reject);
      // Returns true if any request was generated, even if every entry was null. The empty array
      // returned on a generation error gives false.
      if (messages.length > 0)
      {
        return true;
      }
      return false;
    }
    return false;
  }

  
  /**
   * send the provided string messages to the Canon camera, handling the reply appropriate and
   * updating the cache.
   * <p/>
   * @param req the message to send
   * @throws IOException on communications error. 
   */
  protected void sendMessage(CanonCameraParamChangeRequest req) throws IOException
  {
    String oidStr = req.getOidString();
    if (!canKeepAlive)
    {
      log.error("Request to send message for OID " + oidStr + " when CommandSender is not allowed to connect.");
      return;
    }
    if (connection == null)
    {
      log.error("Request to send message for OID " + oidStr + " when CommandSender connection not established.");
      return;
    }
    if (req.getOidString().equals("params.camera.name"))
    {
      // The default heartbeat OID is logged at debug level to keep routine polls out of the info
      // log.
      log.debug("SEND: oid: " + oidStr + " Data: " + req.getUrlString()
          + ", Queue size: " + (getQueueSize() + 1));           
    }
    else
    {
      log.info("SEND: oid: " + oidStr + " Data: " + req.getUrlString()
          + ", Queue size: " + (getQueueSize() + 1)); 
    }

    //keep sending until the sent command reports itself complete
    CanonSentCommand lastSent = new CanonSentCommand(oidStr, req.isPollingMessage(), req, log);
    
    // Each pass sends the request once. Resending is driven entirely by the state kept in
    // lastSent, so the loop only exits when that object reports itself complete.
    while (!lastSent.isComplete())
    {
      // Taken before the send, so the gap below counts the request's own round-trip time.
      long lastSendTimeMillis = System.currentTimeMillis();
      lastSent.sent();
      CanonHttpCommandResponse resp = connection.sendAuthorised(req.getUrlString());
      
      // A camera error clears the response's success flag, but the camera did answer.
      if(resp.isSuccess() || resp.isCameraError())
      {
        log.debug("RX: " + resp.getResponseCode() + " " + resp.getResponseMessage());
        if(resp.isResponseOk())
        {
          //process response here
          CanonProtocolAdapter protocolAdapter = getProtocolAdapter();
          protocolAdapter.processCameraResponse(device, req, resp);
          
          if(resp.isCameraError())
          {
            lastSent.receivedError("Camera returned error code " + resp.getErrorCode() + " - " + resp.getResponseMessage());
            // A camera error still counts as received traffic for the heartbeat, but not as a good
            // message.
            setLastRxTime(System.currentTimeMillis(), false);
          }
          else
          {
            setLastRxTime(System.currentTimeMillis(), true);
            lastSent.completeReceived();
            //on success of a command, queue any inquire-after-set requests
            
            if(req.isCmdMessage())
            {
              CanonCameraParamChangeRequest reqList[] = getInquireAfterSetMessages(oidStr, true);
              if(reqList != null && reqList.length > 0)
              {
                for (CanonCameraParamChangeRequest newReq : reqList)
                {
                  log.debug("CMD " + req.getOidString() + " complete: Queuing inquire after set message for OID " + 
                      newReq.getOidString() + " with no delay. Req is isCmd=" + newReq.isCmdMessage());

                  // On success, the follow-up read is delayed by FOLLOW_ON_DELAY (600 ms) on the
                  // scheduler thread. It is dropped if a change for the same OID is still queued
                  // by then.
                  sendParamChangeAfterDelay(newReq, true, FOLLOW_ON_DELAY);
                }
              }
            }
          }
        }
        else
        {
          //request failed
          lastSent.receivedError("Request failed with error code " + resp.getResponseCode() + ": " + resp.getResponseMessage());
          setLastRxTime(System.currentTimeMillis(), false);
          if(resp.isOverloaded())
          {
            device.setCommsOverload(true);
          }
          else if(resp.isBadAuth())
          {
            device.setCommsAuth(true);
          }
        }
      }
      else
      {
        if(resp.isResponseIOError() || resp.isResponseTimeout())
        {
          //message timed out
          if(lastSent.isResent())
          {
            lastSent.resendTimeout();
          }
          else
          {
            lastSent.timeout(true);
          }
        }
      }

      if(!resp.isSuccess())
      {
        //if we want command failure to ask for re-send, do it here
        //but where we want the response to be content-independent.
        //Note that response-related errors must be handled by the response.
        if(req.retryOnFail())
        {
          log.info("Failed to send message " + req.getOidString() + " requeuing message");
          sendParamChange(req, req.isPollingMessage(), true);
        }
        else if(req.isCmdMessage()) //if it's a command that doesn't retry, queue inquire-after-set
        {
          CanonCameraParamChangeRequest reqList[] = getInquireAfterSetMessages(lastSent.getOid(), req.isPollingMessage());
          if(reqList != null && reqList.length > 0)
          {
            for (CanonCameraParamChangeRequest newReq : reqList)
            {

              sendParamChange(newReq, newReq.isPollingMessage(), false);
            }
          }
        }
      }

      //enforce delay & update connection state
      long timeToSend = System.currentTimeMillis() - lastSendTimeMillis;
      // This gap is measured from the start of the send. With the default 50 ms gap, a 20 ms round
      // trip sleeps 30 ms, and a round trip of 50 ms or more does not sleep at all.
      if(timeToSend < cfgMsgGapMillis)
      {
        long timeToWait = cfgMsgGapMillis - timeToSend;
        try
        {
          // An interrupt just cuts the gap short. The exception clears the thread's interrupt
          // status, and sending carries on.
          Thread.sleep(timeToWait);
        }
        catch(InterruptedException e)
        {
          //speed up!
        }
      }
      // Checked after every send, so a 60 s heartbeat loss is caught even while the queues stay
      // busy.
      updateConnection();
    }
  }

  /**
   * start the sender queue if it is not already running 
   */
  protected void startSender()
  {
    synchronized(sender)
    {
      // Skip only when the runner thread is busy and its loop has not yet reached its finally
      // block. If either is false a new loop is queued, so a request added while the previous loop
      // is ending still gets sent.
      if (sender.isWorking() && inProgress)
      {
        return;
      }
      
      inProgress = true;
      sender.invokeLater(new Runnable() {
        public void run()
        {
          long startMillis = System.currentTimeMillis();
          int queueMsg = 0;
          int pollMsg = 0;
          int maxQLen = 0;
          int maxPollLen = 0;
          int toCamMsg = 0;
          int blockMsg = 0;

          try
          {
            //NB we want to keep this thread running while we have messages to send AND we have not told
            //it to stop. So long as the device thinks it should keep alive (& while we cannot reconnect)
            //then we want to keep sending
            while(isConnectionStarted() && canKeepAlive)
            {      
              CanonCameraParamChangeRequest msg = null;
              // The change queue always has priority. The poll queue is read only when no change
              // is waiting, so heavy user traffic can hold polls back indefinitely.
              if(changeQueue.size() > 0)
              {
                // Waits up to FOLLOW_ON_DELAY (600 ms) for an entry. A null result ends this loop,
                // and the next sendParamChange starts a fresh one.
                msg = changeQueue.get(FOLLOW_ON_DELAY);
                if(msg != null)
                {
                  queueMsg++;
                }
              }
              else if(pollque.size() > 0)
              {
                msg = pollque.get(FOLLOW_ON_DELAY);
                if(msg != null)
                {
                  pollMsg++;
                }
              }

              int qLen = changeQueue.size();
              int pollLen = pollque.size();
              
              if(qLen > maxQLen) { maxQLen = qLen; }
              if(pollLen > maxPollLen) { maxPollLen = pollLen; }
              
              //if null - queues are empty or the wait timed out, so stop the sender
              if(msg == null)
              {
                break;
              }
              String oid = msg.getOidString();

              if(oid != null)
              {
                toCamMsg++;
                sendMessage(msg);
              }
              long runMillis = System.currentTimeMillis() - startMillis;
              // This measures time since the loop began, so once past 500 ms it logs after every
              // later message, not just once.
              if(runMillis > RUN_MILLIS_TO_LOG)
              {
                log.debug("SENDER ran for " + runMillis + "ms - handled Q:" + queueMsg + " P:" + pollMsg + " CAM:" + toCamMsg + "BLK:" + blockMsg + " Max queue Q:" + maxQLen + " P:" + maxPollLen);
              }
            }
          }
          catch(InterruptedException e)
          {
            log.exception(e, "starting sender");
          }
          catch (IOException e)
          {
            log.exception(e, "starting sender");
          }
          finally
          {
            synchronized(sender)
            {
              inProgress = false;
            }
          }
        }
      });
    }
  }
  
  /**
   * clear the current queue
   * @param isPoll clear out the polling queue instead of the change queue
   */
  protected void clearQueue(boolean isPoll)
  {
    synchronized (sender)
    {
      if (isPoll)
      {
        log.info("Clearing poll queue");
        pollque.clear();
      }
      else
      {
        log.info("Clearing message queue");
        changeQueue.clear();
      }
    }
  }

  /**
   * return the size of the message queue
   */
  protected int getQueueSize()
  {
    return changeQueue.size();
  }

  /**
   * return the size of the poll queue
   */
  protected int getPollQueueSize()
  {
    return pollque.size();
  }
  
  /**
   * give access to the device
   * @return the device instance
   */
  protected CanonCameraDevice getDevice()
  {
    return device;
  }

  /**
   * initialise the system after connecting
   */
  protected void initAfterConnect()
  {
    clearQueue(false);
    clearQueue(true);
    initConnection();
  }

  /**
   * retrieve whether a connection to the actual camera is started.
   * The connection is async, but we consider it to exist as soon as it has been requested
   * @return true if connection established or requested, false otherwise
   */
  protected boolean isConnectionStarted()
  {
    // connection is assigned only in connect() and never set back to null here, so after the first
    // connect this stays true.
    if(connection != null)
    {
      return true;
    }
    return false;
  }

  /**
   * get the Canon messages that must be sent to inquire about the given value, based upon the Canon protocol list
   * @param oidStr the parameter to generate the Inquire command for
   * @param wasPoll whether the initial message was a poll-message 
   * @return the messages to send, or null if no Inquire needs sending
   */
  protected CanonCameraParamChangeRequest[] getInquireAfterSetMessages(String oidStr, boolean wasPoll)
  {
    return getCameraQueryForParam(CanonCameraCommand.createInfoCommand(oidStr), wasPoll);
  }
  
  /**
   * generate the Canon message(s) to set or query the provided parameter
   * @param command the command/query that should be executed at the camera
   * @param isPoll should this query be a polling-query
   * @return the messages to send, or null if the value type is not supported
   */
  public CanonCameraParamChangeRequest[] getCameraMessageForParam(CanonCameraCommand command, boolean isPoll)
  {
    Object value = command.getValue();
    CanonCameraParamChangeRequest reqList[] = null;
    // A null value is allowed through. Only Integer and String values are accepted, and any other
    // type returns null.
    if (value != null && !(value instanceof Integer) && !(value instanceof String))
    {
      log.error("getCameraMessageForParam " + command.getOidString() + " passed value " + value
          + " of type " + value.getClass() + " Only string and integer values supported.");
    }
    else
    {
      if (command.isCommand())
      {
        reqList = getCameraCommandForParam(command);
      }
      else
      {
        reqList = getCameraQueryForParam(command, isPoll);
      }
    }
    return reqList;
  }
  
  /**
   * generate the Canon message(s) to set the provided parameter to the given value
   * return the messages to send, or null if no command needs sending
   * @param command the command to process
   * @return the Canon messages to send
   */
  private CanonCameraParamChangeRequest[] getCameraCommandForParam(CanonCameraCommand command)
  {
    boolean reject = false;
    boolean updateAllowed = true;
    
    CanonProtocolAdapter protocolAdapter = getProtocolAdapter();
    
    try
    {
      CanonCameraParamChangeRequest reqList[] = protocolAdapter.getCommandsForOid(command); //"cmnd" command request for OID
      if (reqList != null && reqList.length > 0)
      {
        for (CanonCameraParamChangeRequest req : reqList)
        {
          // Every generated command is forced to rejectChange false and updateAllowed true,
          // whatever the adapter produced.
          if(req.isRejectChange() != reject)
          {
            req.setRejectChange(reject);
          }
          if(req.isUpdateAllowed() != updateAllowed)
          {
            req.setUpdateAllowed(updateAllowed);
          }
        }
      }

      return reqList;
    }
    catch (MessageHandlerException e)
    {
      log.exception(e, " generating command messages for OID " + command.getOidString() + " to value " + String.valueOf(command.getValue()));
      // On a generation error this returns an empty array, not null, so callers see no requests to
      // send.
      return new CanonCameraParamChangeRequest[0];
    }
  }
  
  /**
   * generate the Canon message(s) to query the provided parameter
   * return the messages to send, or null if no query needs sending
   * @param command the query to process
   * @param isPoll should this be a polling query
   * @return the Canon messages to send
   */
  private CanonCameraParamChangeRequest[] getCameraQueryForParam(CanonCameraCommand command, boolean isPoll)
  {
    boolean updateAllowed = true;
    
    CanonProtocolAdapter protocolAdapter = getProtocolAdapter();
    
    try
    {
      CanonCameraParamChangeRequest reqList[] = protocolAdapter.getQueriesForOid(command, isPoll); //"Query" command request for OID or all params
      if (reqList != null && reqList.length > 0)
      {
        for (CanonCameraParamChangeRequest req : reqList)
        {
          // Every generated query is forced to the caller's polling flag, so it lands in the
          // matching queue.
          if(req.isPollingMessage() != isPoll)
          {
            req.setPolling(isPoll);
          }
          if(req.isUpdateAllowed() != updateAllowed)
          {
            req.setUpdateAllowed(updateAllowed);
          }          
        }
      }

      return reqList;
    }
    catch (Exception e)
    {
      log.exception(e, " generating command messages for OID " + command.getOidString() + " to value " + String.valueOf(command.getValue()));
      return new CanonCameraParamChangeRequest[0]; //return empty set
    }
  }
  
  @Override
  public boolean readAndProcessCommand(String[] data) throws IOException
  {
    // Any incoming data counts as a good message, even when it is then ignored below.
    setLastRxTime(System.currentTimeMillis(), true); 
    if(!canKeepAlive)
    {
      return false;
    }
    protocolAdapter.processCameraData(device, data);
    return true;
  }

  /**
   * callback when an async connect attempt fails with an error
   * @param resp the response code
   * @param isLast whether this was the last connection attempt
   */
  @Override
  public void connectFailed(CanonHttpCommandResponse resp, boolean isLast)
  {
    if(resp.isSuccess())
    {
      // A connect attempt that got an OK response without a camera error only resets the message
      // flags.
      if(resp.isResponseOk() && !resp.isCameraError())
      {
        disconnected();
      }
      else
      {
        setLastRxTime(System.currentTimeMillis(), false);
        // Auth is checked before overload here, the reverse of the order used in sendMessage.
        if (resp.isBadAuth())
        {
          device.setCommsAuth(true);
        }
        else if(resp.isOverloaded())
        {
          device.setCommsOverload(true);
        }
      }
    }
    else
    {
      // No HTTP response at all marks the device offline.
      device.setCommsOffline(true);
    }
    
    if(isLast)
    {
      // After the final attempt, all sending is blocked until connected() sets canKeepAlive again.
      canKeepAlive = false;
      device.setCommsDisconnected(true);
      log.error("Connection attempt ending with error: " + resp.getResponseCode() + ": " + 
          resp.getResponseMessage());
    }
  }

}
