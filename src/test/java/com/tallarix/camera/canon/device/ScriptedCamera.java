package com.tallarix.camera.canon.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera on a free port of 127.0.0.1 that answers every request with 200, with the livescope
 * status header when one is given, and can hold its event stream back until released. It notes
 * each request, and whether the client closed the stream.
 */
class ScriptedCamera implements AutoCloseable {

	final List<String> requests = new CopyOnWriteArrayList<String>();
	final CountDownLatch release;
	volatile boolean streamClosed;
	private final String status;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread t = new Thread(task, "Scripted camera request");
		t.setDaemon(true);
		return t;
	});

	ScriptedCamera(String status, boolean holdStream) throws IOException {
		this.status = status;
		release = new CountDownLatch(holdStream ? 1 : 0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/-wvhttp-01-/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	int getPort() {
		return server.getAddress().getPort();
	}

	long count(String part) {
		return requests.stream().filter(r -> r.contains(part)).count();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		if (status != null) {
			exchange.getResponseHeaders().add("livescope-status", status);
		}
		if (!uri.contains("type=stream")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		try {
			release.await();
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				out.write("timestamp:=0\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException e) {
			streamClosed = true;
		} catch (InterruptedException e) {
			// The camera was closed.
		}
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}
}
