package ru.cysavio.vird.longpoll.event;

/**
 * Receives response events carrying the string given to the event's constructor.
 */
public interface LongPollResponseEventHandler extends LongPollEventHandler {
	/**
	 * 
	 * @param event response event object
	 */
	void onResponse(LongPollResponseEvent event);
}
