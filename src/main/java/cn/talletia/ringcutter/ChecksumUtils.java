/*
 * Holds a null-check helper and a 256-entry table of longs that is filled once, when the class is
 * loaded.
 */
package cn.talletia.ringcutter;

import android.os.Build;

public class ChecksumUtils {
  private static long[] crcTable = new long[256];
  
  private static final boolean isDebugBuild = (Build.TYPE.equals("eng")) || (Build.TYPE.equals("userdebug"));
  
  /**
   * Returns its argument, so the check can sit inside an expression; a null argument throws
   * NullPointerException.
   */
  public static <T> T requireNonNull(T e)
  {
    if (e == null) {
      throw new NullPointerException();
    }
    return e;
  }
  
  static
  {
    // Each entry starts as its index, then goes through eight rounds of shifting right by one and
    // XORing in the constant whenever the low bit was set.
    for (int i = 0; i < 256; i++)
    {
      long i64 = i;
      for (int j = 0; j < 8; j++) {
        i64 = i64 >> 1 ^ -7661587058870466123L * ((int)i64 & 0x1);
      }
      crcTable[i] = i64;
    }
  }
}
