package ru.cysavio.vird.longpoll;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cysavio.vird.longpoll.event.HandlerRegistration;
import ru.cysavio.vird.longpoll.event.LongPollEvent;
import ru.cysavio.vird.longpoll.event.LongPollEventHandler;
import ru.cysavio.vird.longpoll.event.LongPollResponseEvent;
import ru.cysavio.vird.longpoll.event.LongPollResponseEventHandler;
import ru.cysavio.vird.longpoll.event.LongPollTimeoutEvent;
import ru.cysavio.vird.longpoll.event.LongPollTimeoutEventHandler;
import ru.cysavio.vird.longpoll.exception.BadRequestException;
import ru.cysavio.vird.longpoll.exception.DestroyException;
import ru.cysavio.vird.longpoll.exception.StopException;

/**
 * Polls a long-poll server from one background thread. The thread walks LongPollClientState:
 * STOPPED, then STARTED, REGISTERING, REGISTERED, BEFORE_POLL, POLLING, AFTER_POLL and back to
 * BEFORE_POLL, until stop() moves it to STOPPING and STOPPED, or shutdown() moves it to DESTROY.
 */
public class LongPollClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(LongPollClient.class);

	private static final String CONTENT_CHARSET = "utf-8";
	/**
	 * 5 * 60 * 1000 = 300000 ms. It bounds only connection setup, not the wait for a long-poll
	 * reply.
	 */
	private static final int CONNECTION_TIMEOUT = 5 * 60 * 1000; // 5 min
	private static final int TIMEOUT_ON_ERROR = 5000; // 5 sec

	private DefaultHttpClient httpClient;

	/**
	 * Each set holds only handlers of the type used as its key, so dispatch() can cast them.
	 */
	private final Map<LongPollEvent.Type, Set<LongPollEventHandler>> eventHandlers = Collections
			.synchronizedMap(new HashMap<LongPollEvent.Type, Set<LongPollEventHandler>>());

	/**
	 * The request in flight, or null between requests. stop() and shutdown() abort it so a blocked
	 * execute() returns at once.
	 */
	private HttpUriRequest currentRequest;

	// Guards the state, the client ID and the current request.
	private final Object syncObject = new Object();

	private String serverUrl;
	private String clientType;
	private String registerParams;

	private boolean async;

	/**
	 * Body of the register reply; null while not registered.
	 */
	private String clientId;
	private LongPollClientState state = LongPollClientState.STOPPED;

	/**
	 * Constructor with default <code>registerParams</code> = null. Creates a
	 * sync <code>LongPollClient</code> instance for given server URL.
	 * 
	 * @param serverUrl
	 *            server URL
	 * @param clientType
	 *            client type
	 */
	public LongPollClient(String serverUrl, String clientType) {
		this(serverUrl, clientType, null);
	}

	/**
	 * Constructor with default <code>registerParams</code> = null. Creates a
	 * <code>LongPollClient</code> instance for given server URL.
	 * 
	 * @param serverUrl
	 *            server URL
	 * @param clientType
	 *            client type
	 * @param async
	 *            async response
	 */
	public LongPollClient(String serverUrl, String clientType, boolean async) {
		this(serverUrl, clientType, null, async);
	}

	/**
	 * Constructor with default <code>async</code> = false. Creates a sync
	 * <code>LongPollClient</code> instance for given server URL and register
	 * params.
	 * 
	 * @param serverUrl
	 *            server URL
	 * @param clientType
	 *            client type
	 * @param registerParams
	 *            parameters for register request
	 */
	public LongPollClient(String serverUrl, String clientType, String registerParams) {
		this(serverUrl, clientType, registerParams, false);
	}

	/**
	 * Constructor. Creates a <code>LongPollClient</code> instance for given
	 * server URL and register params.
	 * 
	 * @param serverUrl
	 *            server URL
	 * @param clientType
	 *            client type
	 * @param registerParams
	 *            parameters for register request
	 * @param async
	 *            async response
	 */
	public LongPollClient(String serverUrl, String clientType, String registerParams, boolean async) {
		LOGGER.debug("Creating long poll client for url: " + serverUrl + "; clientType: " + clientType + "; params: "
				+ registerParams);
		this.serverUrl = serverUrl;
		this.clientType = clientType;
		this.registerParams = registerParams;
		this.async = async;
		if (!this.serverUrl.endsWith("/")) {
			this.serverUrl += "/";
		}

		// One connection for all requests, which run one after another on the poll thread.
		ClientConnectionManager cm = new SingleClientConnManager();

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CONTENT_CHARSET);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

		httpClient = new DefaultHttpClient(cm, params);

		// The thread starts at once but waits in the STOPPED branch until start() notifies it.
		// Shut down once given the loop, so the pool's thread ends with it and the JVM can exit.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new LongPollClientThread());
		executor.shutdown();
	}

	/**
	 * Returns the reply body as the client ID. A status other than 200 throws.
	 */
	private String register() throws IOException {
		LOGGER.debug("Registering long poll client...");
		String registerUrl = serverUrl + "register?client-type=" + URLEncoder.encode(clientType, CONTENT_CHARSET);
		if (registerParams != null) {
			registerUrl += "&params=" + URLEncoder.encode(registerParams, CONTENT_CHARSET);
		}
		LOGGER.debug("Register url: " + registerUrl);
		HttpGet httpGet = new HttpGet(registerUrl);
		// Published under the lock so stop() and shutdown() can abort it from another thread.
		synchronized (syncObject) {
			currentRequest = httpGet;
		}
		try {
			HttpResponse response = httpClient.execute(httpGet);
			LOGGER.debug("Response status code: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				// Releases the connection without reading the body, so the next request can use
				// it.
				httpGet.abort();
				throw new IllegalStateException("Registration failed. Server return status code: "
						+ response.getStatusLine().getStatusCode());
			}
			InputStream is = response.getEntity().getContent();
			String result = IOUtils.toString(is, EntityUtils.getContentCharSet(response.getEntity()));
			EntityUtils.consume(response.getEntity());
			return result;
		} finally {
			synchronized (syncObject) {
				currentRequest = null;
			}
		}
	}

	private void disconnect() throws IOException {
		LOGGER.debug("Disconnecting long poll client...");
		// Not registered yet, or the ID was cleared after a 400 reply: nothing to disconnect.
		if (clientId == null) {
			return;
		}
		String disconnectUrl = serverUrl + "disconnect?client-id=" + URLEncoder.encode(clientId, CONTENT_CHARSET);
		clientId = null;
		HttpGet httpGet = new HttpGet(disconnectUrl);
		synchronized (syncObject) {
			currentRequest = httpGet;
		}
		try {
			HttpResponse response = httpClient.execute(httpGet);
			LOGGER.debug("Response status code: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				httpGet.abort();
				throw new IllegalStateException("Disconnect failed. Server return status code: "
						+ response.getStatusLine().getStatusCode());
			}
			EntityUtils.consume(response.getEntity());
		} finally {
			synchronized (syncObject) {
				currentRequest = null;
			}
		}
	}

	/**
	 * Returns the body on 200, which may be empty on a server timeout. Throws BadRequestException
	 * on 400, after which the loop registers again. Other statuses throw IllegalStateException.
	 */
	private String doListen() throws IOException, BadRequestException {
		String listenUrl = serverUrl + "async?client-id=" + URLEncoder.encode(clientId, CONTENT_CHARSET);
		LOGGER.debug("Listening for URL: " + listenUrl);
		HttpGet httpGet = new HttpGet(listenUrl);
		synchronized (syncObject) {
			currentRequest = httpGet;
		}
		try {
			HttpResponse response = httpClient.execute(httpGet);
			LOGGER.debug("Response status code: " + response.getStatusLine().getStatusCode());
			// If the ID was cleared while the request was open, the reply is dropped and null
			// returned. dispatch() treats null as a timeout.
			if (clientId != null) {
				if (response.getStatusLine().getStatusCode() == 400) {
					EntityUtils.consume(response.getEntity());
					throw new BadRequestException();
				} else if (response.getStatusLine().getStatusCode() == 200) {
					InputStream is = response.getEntity().getContent();
					String result = IOUtils.toString(is, EntityUtils.getContentCharSet(response.getEntity()));
					LOGGER.debug("Command: " + result);
					EntityUtils.consume(response.getEntity());
					return result;
				} else {
					httpGet.abort();
					throw new IllegalStateException("Listen failed. Server return status code: "
							+ response.getStatusLine().getStatusCode());
				}
			} else {
				LOGGER.debug("Client ID already null.");
				httpGet.abort();
				return null;
			}
		} finally {
			synchronized (syncObject) {
				currentRequest = null;
			}
		}
	}

	/**
	 * A null or empty reply goes to timeout handlers, anything else to response handlers. In sync
	 * mode handler exceptions reach the poll loop, and the next poll waits for the handlers. In
	 * async mode each call gets a new thread, so handlers may overlap the next poll.
	 */
	private void dispatch(final String response) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (response == null || response.isEmpty()) {
					Set<LongPollEventHandler> handlers = eventHandlers.get(LongPollTimeoutEvent.TYPE);
					if (handlers != null) {
						// A copy, so handlers may be added or removed while it is walked.
						for (LongPollEventHandler handler : new ArrayList<LongPollEventHandler>(handlers)) {
							LongPollTimeoutEventHandler timeoutEventHandler = (LongPollTimeoutEventHandler) handler;
							timeoutEventHandler.onTimeout(new LongPollTimeoutEvent());
						}
					}
				} else {
					Set<LongPollEventHandler> handlers = eventHandlers.get(LongPollResponseEvent.TYPE);
					if (handlers != null) {
						for (LongPollEventHandler handler : new ArrayList<LongPollEventHandler>(handlers)) {
							LongPollResponseEventHandler responseEventHandler = (LongPollResponseEventHandler) handler;
							responseEventHandler.onResponse(new LongPollResponseEvent(response));
						}
					}
				}
			}
		};
		if (async) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(runnable);
			executor.shutdown();
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns current state of this client.
	 * 
	 * @return state
	 */
	public LongPollClientState getState() {
		synchronized (syncObject) {
			return state;
		}
	}

	/**
	 * Sets the state of this client.
	 * @throws DestroyException if the client is already destroyed
	 * @throws StopException if the client is stopping and the new state is not
	 *             {@link LongPollClientState#STOPPED}
	 */
	public void setState(LongPollClientState state) throws DestroyException, StopException {
		synchronized (syncObject) {
			// DESTROY is final: no later state is accepted.
			if (this.state == LongPollClientState.DESTROY) {
				throw new DestroyException();
			}
			// While stopping, only STOPPED is accepted. Loop transitions then throw StopException,
			// and the loop goes back to the top where it sees STOPPING.
			if (this.state == LongPollClientState.STOPPING && state != LongPollClientState.STOPPED) {
				throw new StopException();
			}
			this.state = state;
		}
	}

	/**
	 * The returned registration removes the handler from whatever set is mapped to the type at
	 * that moment.
	 */
	private <H extends LongPollEventHandler> HandlerRegistration addHandler(
			final LongPollEvent.Type<H> type, final H handler) {
		Set<LongPollEventHandler> handlers;
		// Under the map's lock, so two first handlers of a type share one set.
		synchronized (eventHandlers) {
			handlers = eventHandlers.get(type);
			if (handlers == null) {
				handlers = Collections.synchronizedSet(new HashSet<LongPollEventHandler>());
				eventHandlers.put(type, handlers);
			}
		}
		handlers.add(handler);

		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				Set<LongPollEventHandler> handlers = eventHandlers.get(type);
				if (handlers != null) {
					handlers.remove(handler);
				}
			}
		};
	}

	/**
	 * Adds a LongPollResponseEventHandler to this LongPollClient.
	 * 
	 * @param handler
	 *            The LongPollResponseEventHandler to attach
	 * @return The registration used for removing the handler
	 */
	public HandlerRegistration addResponseHandler(LongPollResponseEventHandler handler) {
		return addHandler(LongPollResponseEvent.TYPE, handler);
	}

	/**
	 * Adds a LongPollTimeoutEventHandler to this LongPollClient.
	 * 
	 * @param handler
	 *            The LongPollTimeoutEventHandler to attach
	 * @return The registration used for removing the handler
	 */
	public HandlerRegistration addTimeoutHandler(LongPollTimeoutEventHandler handler) {
		return addHandler(LongPollTimeoutEvent.TYPE, handler);
	}

	/**
	 * Starts this <code>LongPollClient</code>.
	 */
	public void start() {
		LOGGER.debug("Starting long poll client...");
		// Only a stopped client can be started, and only once per stop.
		if (getState() != LongPollClientState.STOPPED) {
			throw new IllegalStateException("Invalid state: " + getState());
		}
		try {
			setState(LongPollClientState.STARTED);
		} catch (DestroyException e) {
			throw new IllegalStateException(e);
		} catch (StopException e) {
			throw new IllegalStateException(e);
		}
		synchronized (syncObject) {
			// Wakes the thread waiting in the STOPPED branch.
			syncObject.notify();
		}
	}

	/**
	 * Stops this <code>LongPollClient</code> and set state to
	 * {@link LongPollClientState#STOPPING}.
	 */
	public void stop() {
		LOGGER.debug("Stoping long poll client...");
		HttpUriRequest request;
		synchronized (syncObject) {
			request = currentRequest;
			// Set directly, not through setState(), so stop() works from any state but the final
			// DESTROY.
			if (state != LongPollClientState.DESTROY) {
				state = LongPollClientState.STOPPING;
			}
			syncObject.notify();
		}
		try {
			if (request != null) {
				// Aborted outside the lock. The poll thread sees the abort as an exception, finds
				// STOPPING and disconnects.
				request.abort();
			}
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Stops this <code>LongPollClient</code> and set state to
	 * {@link LongPollClientState#DESTROY}.
	 */
	public void shutdown() {
		LOGGER.debug("Shutting down long poll client...");
		HttpUriRequest request;
		synchronized (syncObject) {
			request = currentRequest;
			// The loop leaves on the next state check or failed transition.
			state = LongPollClientState.DESTROY;
			syncObject.notify();
		}
		try {
			if (request != null) {
				request.abort();
			}
			// DESTROY is final, so the connection is closed for good.
			httpClient.getConnectionManager().shutdown();
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns current client ID.
	 * 
	 * @return client ID
	 */
	public String getId() {
		synchronized (syncObject) {
			return clientId;
		}
	}

	/**
	 * Calls the {@link #shutdown} method.
	 */
	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	private class LongPollClientThread implements Runnable {
		@Override
		public void run() {
			LOGGER.debug("Starting long poll thread...");
			while (true) {
				LongPollClientState currentState = getState();
				if (currentState == LongPollClientState.STOPPED) {
					// STOPPED
					LOGGER.debug("Current state is stopped. Waiting for start...");
					synchronized (syncObject) {
						try {
							// The state is read again under the lock, so a start() that came after
							// the read above is not missed. A single wait is enough: any wakeup,
							// spurious or not, goes back to the top and re-reads the state.
							if (state == LongPollClientState.STOPPED) {
								syncObject.wait();
							}
						} catch (InterruptedException e) {
							LOGGER.error(e.getMessage(), e);
						}
					}
					LOGGER.debug("Thread notified from stopped state.");
				} else if (currentState == LongPollClientState.DESTROY) {
					// DESTROY
					LOGGER.debug("Current state is destroyed. Exiting thread...");
					break;
				} else if (currentState == LongPollClientState.STARTED) {
					// STARTED
					LOGGER.debug("Current state is started. Trying to register...");
					try {
						setState(LongPollClientState.REGISTERING);
					} catch (DestroyException e) {
						break;
					} catch (StopException e) {
						continue;
					}
					LOGGER.debug("Current state is registering.");
					try {
						String clientId = register();
						// The ID is stored before the state change. If stop() came during
						// registration, setState throws, but the ID stays, so the STOPPING branch
						// disconnects it.
						synchronized (syncObject) {
							LongPollClient.this.clientId = clientId;
							setState(LongPollClientState.REGISTERED);
						}
						LOGGER.debug("Current state is registered. ClientID: " + clientId);
					} catch (StopException e) {
						continue;
					} catch (Throwable e) {
						// An abort by shutdown() arrives here as an exception, so the thread exits
						// without logging it.
						if (getState() == LongPollClientState.DESTROY) {
							break;
						} else {
							LOGGER.error(e.getMessage(), e);
							try {
								// Back to STARTED and a pause of TIMEOUT_ON_ERROR before
								// registering again. notify() from stop() or shutdown() cuts the
								// pause short.
								setState(LongPollClientState.STARTED);
							} catch (DestroyException e1) {
								break;
							} catch (StopException e1) {
								continue;
							}
							LOGGER.debug("Sleeping for " + TIMEOUT_ON_ERROR + "ms...");
							synchronized (syncObject) {
								try {
									syncObject.wait(TIMEOUT_ON_ERROR);
								} catch (InterruptedException e2) {
									LOGGER.error(e2.getMessage(), e2);
								}
							}
						}
					}
				} else if (currentState == LongPollClientState.REGISTERED) {
					// REGISTERED
					LOGGER.debug("Current state is registered. Switching to before poll state...");
					try {
						setState(LongPollClientState.BEFORE_POLL);
					} catch (DestroyException e) {
						break;
					} catch (StopException e) {
						continue;
					}
				} else if (currentState == LongPollClientState.BEFORE_POLL) {
					// BEFORE_POLL
					LOGGER.debug("Current state is before poll. Trying to poll...");
					try {
						setState(LongPollClientState.POLLING);
					} catch (DestroyException e) {
						break;
					} catch (StopException e) {
						continue;
					}
					LOGGER.debug("Current state is polling...");
					String response;
					try {
						response = doListen();
						LOGGER.debug("Listen done without errors.");
					} catch (BadRequestException e) {
						// registering new client
						LOGGER.error("Listen return status=400. Trying new registration...");
						// The server no longer knows this ID. Clearing it and going back to
						// STARTED registers anew. A StopException is ignored because the state
						// stays STOPPING, which the next pass handles.
						synchronized (syncObject) {
							clientId = null;
							try {
								setState(LongPollClientState.STARTED);
							} catch (DestroyException e1) {
								break;
							} catch (StopException e1) {
								// do nothing
							}
						}
						continue;
					} catch (Throwable e) {
						// Aborts from stop() or shutdown() land here; they are not logged as
						// errors.
						if (getState() == LongPollClientState.DESTROY) {
							break;
						} else if (getState() == LongPollClientState.STOPPING) {
							continue;
						} else {
							LOGGER.error(e.getMessage(), e);
							try {
								// Retry the poll with the same ID after a pause.
								setState(LongPollClientState.BEFORE_POLL);
							} catch (DestroyException e1) {
								break;
							} catch (StopException e1) {
								continue;
							}
							LOGGER.debug("Sleeping for " + TIMEOUT_ON_ERROR + "ms...");
							synchronized (syncObject) {
								try {
									syncObject.wait(TIMEOUT_ON_ERROR);
								} catch (InterruptedException e2) {
									LOGGER.error(e2.getMessage(), e2);
								}
							}
							continue;
						}
					}
					try {
						setState(LongPollClientState.AFTER_POLL);
					} catch (DestroyException e) {
						break;
					} catch (StopException e) {
						continue;
					}
					LOGGER.debug("Current state is after poll. Dispatching response...");
					try {
						dispatch(response);
						LOGGER.debug("Dispatching done without errors.");
					} catch (Throwable e) {
						LOGGER.error(e.getMessage(), e);
						// A failing handler does not end polling. The next poll follows after a
						// pause.
						try {
							setState(LongPollClientState.BEFORE_POLL);
						} catch (DestroyException e1) {
							break;
						} catch (StopException e1) {
							continue;
						}
						LOGGER.debug("Sleeping for " + TIMEOUT_ON_ERROR + "ms...");
						synchronized (syncObject) {
							try {
								syncObject.wait(TIMEOUT_ON_ERROR);
							} catch (InterruptedException e2) {
								LOGGER.error(e2.getMessage(), e2);
							}
						}
						continue;
					}
					LOGGER.debug("Switching state to before poll...");
					try {
						setState(LongPollClientState.BEFORE_POLL);
					} catch (DestroyException e) {
						break;
					} catch (StopException e) {
						continue;
					}
				} else if (currentState == LongPollClientState.STOPPING) {
					// STOPPING
					LOGGER.debug("Current state is stopping. Trying to disconnect...");
					// Failures are only logged, so stopping always ends in STOPPED.
					try {
						disconnect();
						LOGGER.debug("Disconnect done without errors.");
					} catch (Throwable e) {
						LOGGER.error(e.getMessage(), e);
					}
					LOGGER.debug("Switching state to stopped...");
					synchronized (syncObject) {
						try {
							// If shutdown() set DESTROY during the disconnect, this throws and the
							// thread ends here instead of in the DESTROY branch.
							setState(LongPollClientState.STOPPED);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						clientId = null;
					}
				} else {
					// UNKNOWN
					LOGGER.error("Unknown state: " + currentState);
					LOGGER.debug("Sleeping for " + TIMEOUT_ON_ERROR + "ms...");
					synchronized (syncObject) {
						try {
							syncObject.wait(TIMEOUT_ON_ERROR);
						} catch (InterruptedException e2) {
							LOGGER.error(e2.getMessage(), e2);
						}
					}
				}
			}
			LOGGER.debug("Exiting long poll thread...");
		}
	}

}
