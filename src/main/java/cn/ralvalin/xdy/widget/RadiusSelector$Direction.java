package cn.ralvalin.xdy.widget;

public enum RadiusSelector$Direction
{
	  HORIZON(0), 
	  VERTICAL(1);
	  
	  public int mV;

	  RadiusSelector$Direction(int mV) {
		  this.mV = mV;
	  }
}
