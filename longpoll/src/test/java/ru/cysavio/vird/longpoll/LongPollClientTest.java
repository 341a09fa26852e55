/*
 * Runs LongPollClient against LongPollServerStub on a free local port whose held calls end after
 * 300 ms. Responses from handlers are gathered in a blocking queue and waited for with timeouts,
 * and waitFor polls state until a deadline. Tests cover message delivery, empty replies, id
 * re-registration after a stub restart, and stop then restart. They also cover handler removal,
 * including during dispatch, async handler threads, shutdown, and the TCP connection kept after
 * stop, counted from Linux kernel tables.
 */
package ru.cysavio.vird.longpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.cysavio.vird.longpoll.event.HandlerRegistration;
import ru.cysavio.vird.stubs.LongPollServerStub;

public class LongPollClientTest {
	/**
	 * Passed to the stub, and used to wait until a held call has ended.
	 */
	private static final long STUB_TIMEOUT = 300;

	private int port;
	private String url;
	private LongPollServerStub stub;
	private LongPollClient client;
	/**
	 * Handlers add to this queue on the client's threads; tests take from it with a timeout.
	 */
	private final BlockingQueue<String> responses = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		stub = new LongPollServerStub(port, STUB_TIMEOUT);
		stub.start();
	}

	@After
	public void tearDown() {
		// client stays null if a test failed before creating one.
		if (client != null) {
			client.shutdown();
		}
		stub.stop();
	}

	/**
	 * The client counts as registered once it has an id, so tests send only after that.
	 */
	private LongPollClient startClient(boolean async) throws InterruptedException {
		client = new LongPollClient(url, "test", async);
		client.addResponseHandler(event -> responses.add(event.getResponse()));
		client.start();
		waitFor(() -> client.getId() != null);
		return client;
	}

	/**
	 * Checks every 20 ms and fails the test after 15 seconds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Status and body of the stub's own async call for that id. */
	private String poll(String id) throws IOException {
		// Issues its own async request with the given id, as if it were the client, to see how the
		// stub treats that id.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/async?client-id=" + id).openConnection();
		int status = connection.getResponseCode();
		// Non-2xx statuses put the body on the error stream, which can be null; an unknown id with
		// no body gives "400 ".
		try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void queuedMessageReachesResponseHandler() throws Exception {
		startClient(false);
		stub.send("Привет, клиент");
		assertEquals("Привет, клиент", responses.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void emptyReplyCallsTimeoutHandler() throws Exception {
		BlockingQueue<Object> timeouts = new LinkedBlockingQueue<Object>();
		client = new LongPollClient(url, "test");
		client.addTimeoutHandler(timeouts::add);
		client.start();
		assertNotNull(timeouts.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void unknownIdAfterServerRestartRegistersAgain() throws Exception {
		startClient(false);
		String oldId = client.getId();
		stub.stop();
		// The new stub on the same port does not know the old id, so the client must register
		// again and get a different id.
		stub = new LongPollServerStub(port, STUB_TIMEOUT);
		stub.start();
		waitFor(() -> client.getId() != null && !client.getId().equals(oldId));
		stub.send("после перезапуска");
		assertEquals("после перезапуска", responses.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void stopDisconnectsAndStartPollsAgain() throws Exception {
		startClient(false);
		String id = client.getId();
		// After stop the client drops its id and the stub rejects that id with 400, so the client
		// deregistered.
		client.stop();
		waitFor(() -> client.getState() == LongPollClientState.STOPPED);
		assertNull(client.getId());
		assertEquals("400 ", poll(id));

		// A stopped client can be started again and receives messages anew.
		client.start();
		waitFor(() -> client.getId() != null);
		stub.send("again");
		assertEquals("again", responses.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void removedHandlerGetsNothingMore() throws Exception {
		BlockingQueue<String> removed = new LinkedBlockingQueue<String>();
		startClient(false);
		// Registered after start; it receives the same message as the first handler.
		HandlerRegistration registration = client.addResponseHandler(event -> removed.add(event.getResponse()));
		stub.send("first");
		assertEquals("first", responses.poll(10, TimeUnit.SECONDS));
		assertEquals("first", removed.poll(10, TimeUnit.SECONDS));

		// After removal only the original handler gets the next message.
		registration.removeHandler();
		stub.send("second");
		assertEquals("second", responses.poll(10, TimeUnit.SECONDS));
		assertTrue(removed.isEmpty());
	}

	@Test
	public void handlersRemovingThemselvesDuringDispatchSkipNoOther() throws Exception {
		BlockingQueue<String> removed = new LinkedBlockingQueue<String>();
		startClient(false);
		for (int i = 0; i < 2; i++) {
			// A one-element array lets each lambda reach its own registration, which is assigned
			// after the lambda is created.
			HandlerRegistration[] registration = new HandlerRegistration[1];
			registration[0] = client.addResponseHandler(event -> {
				registration[0].removeHandler();
				removed.add(event.getResponse());
			});
		}
		stub.send("once");
		// The first handler and both self-removing handlers each receive the message once, so
		// removal during dispatch skips none of them.
		assertEquals("once", responses.poll(10, TimeUnit.SECONDS));
		assertEquals("once", removed.poll(10, TimeUnit.SECONDS));
		assertEquals("once", removed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void asyncClientCallsHandlersOnOtherThreads() throws Exception {
		BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		// The third argument true selects async mode; the handler records the thread it runs on.
		client = new LongPollClient(url, "test", true);
		client.addResponseHandler(event -> threads.add(Thread.currentThread()));
		client.start();
		waitFor(() -> client.getId() != null);
		stub.send("one");
		Thread first = threads.poll(10, TimeUnit.SECONDS);
		assertNotNull(first);
		stub.send("two");
		// The second message is handled on a different thread than the first.
		assertNotEquals(first, threads.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void shutdownEndsInDestroyAndSendsNothingMore() throws Exception {
		startClient(false);
		String id = client.getId();
		client.shutdown();
		// shutdown sets DESTROY before returning.
		assertEquals(LongPollClientState.DESTROY, client.getState());
		// the held async call of the aborted poll ends after the stub's timeout
		Thread.sleep(2 * STUB_TIMEOUT);
		stub.send("late");
		// The id is still known to the stub and the message stays queued there, so the client
		// neither consumed nor received it.
		assertEquals("200 late", poll(id));
		assertTrue(responses.isEmpty());
	}

	@Test
	public void shutdownAfterStopClosesTheKeptConnection() throws Exception {
		startClient(false);
		client.stop();
		waitFor(() -> client.getState() == LongPollClientState.STOPPED);
		// After stop one established connection to the stub remains.
		assertEquals(1, connectionsToStub());
		client.shutdown();
		// shutdown closes that kept connection.
		waitFor(() -> connectionsToStub() == 0);
	}

	/** Established connections to the stub's port, from the kernel's tables (Linux). */
	private long connectionsToStub() {
		// The kernel tables print the remote port as four uppercase hex digits after a colon; port
		// 8080 gives ":1F90".
		String remote = String.format(":%04X", port);
		long count = 0;
		for (Path table : new Path[] {Paths.get("/proc/net/tcp"), Paths.get("/proc/net/tcp6")}) {
			try {
				// A table that does not exist adds nothing to the count.
				for (String line : Files.exists(table) ? Files.readAllLines(table) : Collections.<String>emptyList()) {
					String[] fields = line.trim().split("\\s+");
					// Field 2 is the remote address and field 3 the state, where "01" means
					// established.
					if (fields[2].endsWith(remote) && fields[3].equals("01")) {
						count++;
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return count;
	}
}
