/*
 * Copies the lives and power-up settings from LocalConfig's static fields at call time.
 */
package se.evtaro.tanks.config;

public class GameConfig {
  public int numberOfLifes;
  public boolean canUsePowerUps;
  
  
  public static GameConfig fromLocalConfig() {
    GameConfig config = new GameConfig();
    
    config.numberOfLifes = LocalConfig.numberOfLifes;
    config.canUsePowerUps = LocalConfig.canUsePowerUps;
    
    return config;
  }
}
