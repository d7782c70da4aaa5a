/*
 * Fills a shared public HashSet with four fixed strings in a static initializer when the class
 * loads. The set stays mutable, so other code may add or remove entries.
 */
package se.evtaro.tanks.config;

import java.util.HashSet;
import java.util.Set;

public class TestDevices {
  private static String NICO_ARC = "C0F7F892F3FB9C65FB82B400CB6C5FBD";
  private static String DK_PLAY = "9CBC023AAEFF926765086FAD2B6940AB";
  private static String DK_ATT = "31DF06D56D4B64FB0A29243EB6F48144";
  private static String S_RAY = "DC21D637124A0CD7754AA10CB3BAE8E0";
  
  public static final Set<String> set = new HashSet<String>();
  
  static {
    set.add(NICO_ARC);
    set.add(DK_PLAY);
    set.add(DK_ATT);
    set.add(S_RAY);
  }
}
