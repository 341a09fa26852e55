/*
 * Lifecycle states the polling client's thread steps through; DESTROY is final.
 */
package ru.cysavio.vird.longpoll;

public enum LongPollClientState {
	STOPPED, STARTED, REGISTERING, REGISTERED, BEFORE_POLL, POLLING, AFTER_POLL, STOPPING, DESTROY;
}
