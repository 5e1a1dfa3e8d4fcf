/*
 * Writes debug log lines tagged FragmentLifeCycle, each prefixed by the fragment's simple class
 * name, which is captured once at construction.
 */
package app.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;

public class FragmentLogger
{
	public String fragmentName;

	public FragmentLogger(final Fragment fragment)
	{
		fragmentName = fragment.getClass().getSimpleName();
	}

	public void log(final String text)
	{
		Log.d("FragmentLifeCycle", "name: " + fragmentName + " -> " + text);
	}
}
