package cn.ralvalin.xdy.tools.imageCache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache$1 extends LinkedHashMap<String, Bitmap>
{
	  public ImageCache imageCache;
	  
	  @Override
	  public boolean removeEldestEntry( Map.Entry<String, Bitmap> eldest) {
          // Entries pushed out of this map are kept as soft references in the shared cache
          final boolean tooBig = this.size() > 15;
          if (tooBig) {
        	  ImageCache.getCache().
              put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
          }
          return tooBig;
      }
}
