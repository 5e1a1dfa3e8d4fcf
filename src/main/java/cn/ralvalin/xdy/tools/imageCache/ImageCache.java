package cn.ralvalin.xdy.tools.imageCache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache
{
	  public  static final ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(7);

	  public static ConcurrentHashMap getCache() {
          return cache;
      }
}
