/*
 * Nests a two-value Direction enum whose public mV field gives each constant an int code.
 */
package cn.ralvalin.xdy.widget;

/**
 * Holds the Direction of a radius selector.
 */
public class RadiusSelector
{
	public enum Direction
	{
		  HORIZON(0), 
		  VERTICAL(1);
	  
		  public int mV;

		  Direction(int mV) {
			  this.mV = mV;
		  }
	}
}
