package ru.cysavio.vird.longpoll.exception;

/**
 * Thrown by LongPollClient.setState when the client is already destroyed.
 */
public class DestroyException extends Exception {
	
}
