/*
 * Checks ParamChangeQueue: a request for an OID already queued merges into the queued one, a
 * request that disallows updates is queued as its own entry, and commands get one retry while
 * polls get none.
 */
package com.tallarix.camera.canon.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;

import org.junit.jupiter.api.Test;

class ParamChangeQueueTest {

	/**
	 * Builds an inquiry request and marks it as a poll, or as a command when poll is false.
	 */
	private static CanonCameraParamChangeRequest request(String oid, String url, boolean poll) {
		CanonCameraParamChangeRequest req = CanonCameraParamChangeRequest.getRequestForInquiry(oid, url);
		req.setPolling(poll);
		return req;
	}

	@Test
	void requestsForTheSameOidMergeInPlace() throws Exception {
		ParamChangeQueue queue = new ParamChangeQueue();
		CanonCameraParamChangeRequest first = request("a", "url1", true);
		queue.put(first);
		queue.put(request("b", "url2", true));
		// The OID matches first's, so the size stays 2 and first takes url3 and the command flag.
		queue.put(request("a", "url3", false));
		assertEquals(2, queue.size());
		assertTrue(queue.isChangePending("b"));

		CanonCameraParamChangeRequest head = queue.get(10);
		assertSame(first, head);
		assertEquals("url3", head.getUrlString());
		assertFalse(head.isPollingMessage());

		CanonCameraParamChangeRequest fixed = request("b", "url4", true);
		fixed.setUpdateAllowed(false);
		// Only b is left; fixed disallows updates, so it goes in at the head rather than merging,
		// and b keeps url2.
		queue.putFirst(fixed);
		assertEquals(2, queue.size());
		assertSame(fixed, queue.get(10));
		assertEquals("url2", queue.get(10).getUrlString());
		assertNull(queue.get(10));
	}

	@Test
	void pollsAreNotRetriedAndCommandsAreRetriedOnce() {
		assertFalse(request("a", "url", true).retryOnFail());
		CanonCameraParamChangeRequest command = request("a", "url", false);
		// This call uses up the command's single retry.
		assertTrue(command.retryOnFail());
		assertFalse(command.retryOnFail());
	}
}
