/*
 * Process-wide singleton that remembers one opened swipe layout; a layout may open only when none
 * is recorded or when it is the recorded one.
 */
package app.lib.core.widget.swipe;

import cn.ralvalin.xdy.home.widget.SwipeLayoutSecond;

public class SwipeManager {
    public static SwipeManager instance = new SwipeManager();

    public static SwipeManager getInstance(){
        return  instance;
    }

    public SwipeLayoutSecond openedLayout;

    /**
     * Asks the recorded layout to close but does not clear openedLayout itself.
     */
    public void closeOpened() {
        if (openedLayout != null) {
            openedLayout.close();
        }
    }

    public boolean isAllowedToOpen(SwipeLayoutSecond swipeLayout) {
        return openedLayout == null || openedLayout == swipeLayout;
    }
}
