/*
 * Event with no payload whose dispatch calls onTimeout; every instance returns the same static
 * TYPE as its type.
 */
package ru.cysavio.vird.longpoll.event;

public class LongPollTimeoutEvent extends LongPollEvent<LongPollTimeoutEventHandler>{
	public static final Type<LongPollTimeoutEventHandler>	TYPE	= new Type<LongPollTimeoutEventHandler>();

	@Override
	public Type<LongPollTimeoutEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(LongPollTimeoutEventHandler handler) {
		handler.onTimeout(this);
	}
}
