/*
 * Callback that a timeout event's dispatch invokes, passing the event itself.
 */
package ru.cysavio.vird.longpoll.event;

public interface LongPollTimeoutEventHandler extends LongPollEventHandler {
	void onTimeout(LongPollTimeoutEvent event);
}
