/*
 * Mutable pair of a label and a boxed count; count starts null, not zero.
 */
package app.lib.core.util;

public class LabelCount {
	public String text;
	public Integer count;

}
