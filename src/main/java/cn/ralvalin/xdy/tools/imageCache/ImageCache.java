/*
 * A two-level bitmap cache keyed by string. A bounded hard map holds strong references in access
 * order, and it hands whatever it evicts to a shared concurrent map of soft references, where the
 * garbage collector may later clear them.
 */
package cn.ralvalin.xdy.tools.imageCache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache
{
	  /**
	   * The capacity of 7 is only a sizing hint, and this map has no bound; a stored reference may
	   * be cleared, so get() on it can return null.
	   */
	  public  static final ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(7);

	  public static ConcurrentHashMap getCache() {
          return cache;
      }

	  /**
	   * Hard cache of the 15 most recently used bitmaps (access order).
	   */
	  public static final LinkedHashMap<String, Bitmap> hardCache = new LinkedHashMap<String, Bitmap>(15 / 2, 0.75f, true)
	  {
	  @Override
	  public boolean removeEldestEntry( Map.Entry<String, Bitmap> eldest) {
          // Entries pushed out of this map are kept as soft references in the shared cache
          final boolean tooBig = this.size() > 15;
          // In access order the eldest entry is the least recently used one; the put that makes
          // the size 16 moves it here.
          if (tooBig) {
        	  ImageCache.getCache().
              put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
          }
          return tooBig;
      }
	  };

	  public static LinkedHashMap<String, Bitmap> getHardCache() {
          return hardCache;
      }
}
