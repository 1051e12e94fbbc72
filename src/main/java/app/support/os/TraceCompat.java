/*
 * Forwards tracing sections to the platform Trace API, doing nothing on API levels below 18.
 */
package app.support.os;

import android.os.Build;
import android.os.Trace;

public abstract class TraceCompat
{
  public static void beginSection(String sectionName)
  {
    if (Build.VERSION.SDK_INT >= 18)
      Trace.beginSection(sectionName);
  }
  public static void endSection() {
    if (Build.VERSION.SDK_INT >= 18)
      Trace.endSection();
  }
}
