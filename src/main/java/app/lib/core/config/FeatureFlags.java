/*
 * One process-wide mutable switch that starts true and that any code may read or change.
 */
package app.lib.core.config;

public final class FeatureFlags {
    public static boolean enabled = true;
}
