/*
 * Callback contract for an event's start, stop, incoming frames, activity changes and completion.
 */
package app.events;

public interface EventListener {
  public void onStart(Event event);
  public void onStop(Event event);
  public void onMessage(Event event, boolean fin , byte opcode,Frame frame);
  public void onStateChanged(Event event, boolean active);
  public void onComplete(Event event);
}
