package ru.cysavio.vird.longpoll.event;

abstract public class LongPollEvent<H extends LongPollEventHandler> {
	public static class Type<H> {
		/**
		 * Each Type takes the next value of a shared counter, starting at 1, as its hash code;
		 * equality stays by identity.
		 */
		private final int index = ++nextHashCode;

		private static int nextHashCode = 0;

		@Override
		public final int hashCode() {
			return index;
		}

		@Override
		public String toString() {
			return "Event type";
		}
	}

	/**
	 * Event types should declare <code>public static final Type&lt;MyEventHandler&gt; TYPE = new Type&lt;MyEventHandler&gt;();</code>
	 * This value will be the result of calling this method.
	 * 
	 * @return the event type
	 */
	public abstract Type<H> getAssociatedType();

	protected LongPollEvent() {}

	protected abstract void dispatch(H handler);
}
