package app.core.base;

/**
 * A component supplied by a ComponentProvider.
 */
public interface Component {
}
