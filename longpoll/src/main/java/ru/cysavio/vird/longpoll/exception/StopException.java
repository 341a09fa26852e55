package ru.cysavio.vird.longpoll.exception;

/**
 * Thrown by LongPollClient.setState when the client is stopping and the new state is not STOPPED.
 */
public class StopException extends Exception {
	
}
