/*
 * Empty marker interface that bounds which handler type an event can dispatch to.
 */
package ru.cysavio.vird.longpoll.event;

public interface LongPollEventHandler {
}
