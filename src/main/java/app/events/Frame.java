package app.events;

/**
 * A message frame handed to EventListener.onMessage.
 */
public class Frame {
}
