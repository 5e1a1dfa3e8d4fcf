package app.events;

/**
 * An event handed to EventListener callbacks.
 */
public class Event {
}
