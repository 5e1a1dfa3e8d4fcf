/*
 * Keeps event listeners in a singly linked list of nodes and fans each callback out to all of
 * them. The head node is created empty by create() and filled by the first addListener call. Later
 * listeners are appended at the tail, skipping any already present. Each dispatch method walks
 * from this node through next and calls every non-null listener in insertion order.
 */
package app.events;

public class ListenerChain implements EventListener {

  public EventListener listener;
  public ListenerChain next;

  public ListenerChain() {

  }

  public static ListenerChain create() {
      return new ListenerChain();
  }

  /**
   * A null chain or a null listener is ignored. Duplicates are found by reference, so the same
   * object added twice is dispatched once; for example, adding A, then B, then A again leaves the
   * nodes A -> B.
   */
  public static void addListener(ListenerChain listenerChain, EventListener listener) {

      if (listener == null) {
          return;
      }

      if(listenerChain == null){
          return;
      }

      if (!listenerChain.hasListener()) {
          listenerChain.listener = listener;
          return;
      }

      ListenerChain tail = listenerChain;

      // Walks to the last node, returning early if any node on the way already holds this
      // listener.
      do {

          if (tail.isListener(listener)) {
              return;
          }

          if (tail.next == null) {
              break;
          }

          tail = tail.next;

      } while (true);

      ListenerChain newChain = new ListenerChain();
      newChain.listener = listener;
      tail.next = newChain;
  }

  public final boolean isListener(EventListener listener) {
      return hasListener() && this.listener == listener;
  }

  public final EventListener getListener() {
      return listener;
  }

  public boolean hasListener() {
      return listener != null;
  }

  public void onStart(Event event){
      ListenerChain tail = this;
      do {
          EventListener listener = tail.getListener();
          if (listener != null) {
              listener.onStart(event);
          }
          tail = tail.next;
      }
      while (tail != null);
  }

  public void onStop(Event event) {
      ListenerChain tail = this;
      do {
          EventListener listener = tail.getListener();
          if (listener != null) {
              listener.onStop(event);
          }
          tail = tail.next;
      }
      while (tail != null);
  }

  public void onMessage(Event event, boolean fin , byte opcode,Frame frame) {

      ListenerChain tail = this;
      do {
          EventListener listener = tail.getListener();
          if (listener != null) {
              listener.onMessage(event, fin, opcode, frame);
          }
          tail = tail.next;
      }
      while (tail != null);
  }

  public void onStateChanged(Event event, boolean active) {

      ListenerChain tail = this;
      do {
          EventListener listener = tail.getListener();
          if (listener != null) {
              listener.onStateChanged(event, active);
          }
          tail = tail.next;
      }
      while (tail != null);
  }

  /**
   * Returns early when the head is empty; a chain filled only through addListener has an empty
   * head only when it holds no listeners at all.
   */
  public void onComplete(Event event) {
      if (!hasListener()) {
          return;
      }

      ListenerChain tail = this;
      do {
          EventListener listener = tail.getListener();
          if (listener != null) {
              listener.onComplete(event);
          }
          tail = tail.next;
      }
      while (tail != null);

  }
}
