/*
 * Carries a response string to handlers: dispatch calls onResponse on the given handler, and
 * getAssociatedType returns the shared TYPE.
 */
package ru.cysavio.vird.longpoll.event;

public class LongPollResponseEvent extends LongPollEvent<LongPollResponseEventHandler> {
	/**
	 * One instance for the whole class; its hash comes from a static counter.
	 */
	public static final Type<LongPollResponseEventHandler>	TYPE	= new Type<LongPollResponseEventHandler>();

	private String											response;

	public LongPollResponseEvent(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public Type<LongPollResponseEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(LongPollResponseEventHandler handler) {
		handler.onResponse(this);
	}

}
