package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.common.connection.util.BlockingQueueImpl;

import java.util.Iterator;

/** This class implements a queue for parameter change requests
 * backed by a blocking queue. If the field updateAllowed is set
 * and it appears that there is an old command waiting and there
 * is a new command with the same name, then the old command
 * is updated instead of re-queued.
 *
 */
public class ParamChangeQueue {

	/**
	 * Every search-then-change operation locks on this object. size() and clear() delegate without
	 * taking the lock.
	 */
	private BlockingQueueImpl<CanonCameraParamChangeRequest> list;

	public ParamChangeQueue()
	{
		list = new BlockingQueueImpl<CanonCameraParamChangeRequest>();
	}

	/** @return the size of the queue */
	public int size()
	{
		return list.size();
	}
	
	public void clear()
	{
		list.clear();
	}
	
	/** Determine if an OID is in the queue.
	 * @param oidStr the oid to search for.
	 * @return <code>true</code> if this queue contains the oid, otherwise
	 * <code>false</code>.
	 */
	public boolean isChangePending(String oidStr)
	{
		// The lock keeps put and putFirst from changing the queue during the scan. Queued requests
		// must have non-null OIDs here.
		synchronized(list)
		{
			for (Iterator<?> iter = list.iterator(); iter.hasNext(); )
			{
				CanonCameraParamChangeRequest item = (CanonCameraParamChangeRequest) iter.next();
				if (item.getOidString().equals(oidStr))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/** Adds the specified change request to the end of this
	 * queue.  This method will not block.If the new request
	 * is allowed to update old requests and there is currently 
	 *  a request with the same OID, then the old request is
	 *  updated instead.
	 *
	 * @param req
	 */
	public void put(CanonCameraParamChangeRequest req)
	{
		if (req != null)
		{
			String oid = req.getOidString();
			synchronized(list)
			{
				// A merge needs both the new and the queued request to allow updates. The first
				// matching queued item absorbs the new data and keeps its place, so [A, B] plus a
				// new A stays [A, B].
				if (req.isUpdateAllowed())
				{
					Iterator<?> iter = list.iterator();
					while (iter.hasNext())
					{
						CanonCameraParamChangeRequest item = (CanonCameraParamChangeRequest) iter.next();
						// peek at the item to see if its update is allowed
						if (item.isUpdateAllowed())
						{
							// get the name of the item to compare with the new item
							String itemID = item.getOidString();
							if (itemID != null && itemID.equals(oid))
							{
								// current item can be updated and has same oid
								// so the old item will be updated with the
								// new one's data
								item.updateFrom(req);
								// Once merged, the new request object is not queued.
								return;
							}
						}
					}
				}
				// queue the item
				list.put(req);
			}
		}
	}
	
	/** Adds the specified change request to the head of this
	 * queue.  This method will not block.If the new request
	 * is allowed to update old requests and there is currently 
	 *  a request with the same OID, then the old request is
	 *  updated instead.
	 *
	 * @param req
	 */
	public void putFirst(CanonCameraParamChangeRequest req)
	{
		if (req != null)
		{
			String oid = req.getOidString();
			synchronized(list)
			{
				// When a merge happens, the old item stays where it was instead of moving to the
				// head. putFirst therefore does not guarantee the request runs next.
				if (req.isUpdateAllowed())
				{
					Iterator<?> iter = list.iterator();
					while (iter.hasNext())
					{
						CanonCameraParamChangeRequest item = (CanonCameraParamChangeRequest) iter.next();
						// peek at the item to see if its update is allowed
						if (item.isUpdateAllowed())
						{
							// get the name of the item to compare with the new item
							String itemID = item.getOidString();
							if (itemID != null && itemID.equals(oid))
							{
								// current item can be updated and has same oid
								// so the old item will be updated with the
								// new one's data
								item.updateFrom(req);
								return;
							}
						}
					}
				}
				// queue the item if there wasn't
				//  an old item to update
				list.putFirst(req);
			}
		}
	}

	/** Retrieves and removes the head of this queue, waiting
	 * if necessary until an element becomes available.
	 * @return the head of this queue.
	 * @throws InterruptedException if interrupted while waiting.
	 */
	public CanonCameraParamChangeRequest get()
	throws InterruptedException
	{
		CanonCameraParamChangeRequest request;
		synchronized(list)
		{
			request = list.get();
		}
		return request;
	}

	/** Retrieves and removes the head of this queue, waiting
	 * if necessary up to the specified wait time, if nothing
	 * is available, returns null.
	 * @param timeout how long to wait before returning,
	 * in milliseconds.
	 * @return the head of this queue, or <code>null</code>
	 * if the specified waiting time elapses before an element
	 * is available. See <code>get()</code> for description of
	 * exception.
	 * @throws InterruptedException if interrupted while waiting
	 */
	public CanonCameraParamChangeRequest get(int timeout)
	throws InterruptedException
	{
		CanonCameraParamChangeRequest request;
		synchronized(list)
		{
			// The timeout is in milliseconds. Null means it expired with nothing queued.
			request = list.get(timeout);
		}
		return request;
	}
}
