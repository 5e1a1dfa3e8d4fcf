package i.a.a.support;

import app.core.base.Component;

/**
 * Provides the component to use.
 */
public abstract class ComponentProvider {

    /**
     * Returns the component to use.
     *
     * @return the component
     */

    public abstract Component provide();

}
