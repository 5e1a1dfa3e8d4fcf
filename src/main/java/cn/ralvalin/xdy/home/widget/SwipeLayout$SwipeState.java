package cn.ralvalin.xdy.home.widget;

/**
 * The two states of a swipe item: menu shown or menu hidden.
 */
public enum SwipeLayout$SwipeState {
        Open,
        Close
    }
