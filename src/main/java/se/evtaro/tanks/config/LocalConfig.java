/*
 * Holds app-wide settings as static fields. Most are not final, so any code can change them at run
 * time. GameConfig.fromLocalConfig reads numberOfLifes and canUsePowerUps from here.
 */
package se.evtaro.tanks.config;

import se.evtaro.tanks.R;

@SuppressWarnings("unused")
public class LocalConfig {
  
  public static final String LEVEL_HOLDER = "se.evtaro.tanks.LEVEL_HOLDER";
  
  /**
   * Drawable resource ids stars_0 through stars_4, taken from the generated R class.
   */
  public static final int stars_0 = R.drawable.stars_0;
  public static final int stars_1 = R.drawable.stars_1;
  public static final int stars_2 = R.drawable.stars_2;
  public static final int stars_3 = R.drawable.stars_3;
  public static final int stars_4 = R.drawable.stars_4;
  
  /**
   * Read when a GameConfig is built; later changes do not reach configs that already exist.
   */
  public static int numberOfLifes = 6;
  public static int numberOfBullets = 3;
  
  public static boolean canUsePowerUps = true;
  
  public static boolean showAds = false;
  public static boolean isFreeVersion = false;
  
  public static boolean debug = false;
  
  
  public static String ANALYTICS_UA = "YOUR_ANALYTICS_UA";
  
  public static String AD_ID = "YOUR_AD_ID";
  
  public static int GAME_VERSION = 2;
  
  /**
   * The address that WiFi players announce themselves to and listen on.
   */
  public static String MULTICAST_GROUP = "230.0.0.1";
  
  public static int LOGO_ID = R.drawable.logo_pro;
  public static int LOGO_ID_MUTLIPLAYER = R.drawable.logo_pro_mp;
  
  public static String MARKET_APP_LINK = "market://details?id=se.evtaro.tanks";
  public static String MARKET_UPDATE_APP_LINK = "market://details?id=se.evtaro.tanks";
}
