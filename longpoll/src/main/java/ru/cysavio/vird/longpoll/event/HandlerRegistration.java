package ru.cysavio.vird.longpoll.event;

/**
 * An interface which allows handlers to be removed from their respective event source(s).
 */
public interface HandlerRegistration {

    /**
     * Removes an associated handler from its event source.
     */
    void removeHandler();
}
