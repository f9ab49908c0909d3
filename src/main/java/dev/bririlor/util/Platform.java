/*
 * Static helpers that read the running distribution from FMLEnvironment and resolve game, config
 * and log paths through FMLPaths.
 */
package dev.bririlor.util;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

public final class Platform {
  private Platform() {}
  public static Dist dist() { return FMLEnvironment.dist; }
  public static boolean isClient() { return FMLEnvironment.dist == Dist.CLIENT; }
  /**
   * Returns "unknown" when no distribution is set; otherwise lowercases the enum name, so CLIENT
   * becomes "client".
   */
  public static String distName() { return FMLEnvironment.dist == null ? "unknown" : FMLEnvironment.dist.name().toLowerCase(); }
  public static Path gameDir() { return FMLPaths.GAMEDIR.get(); }
  public static Path configDir() { return FMLPaths.CONFIGDIR.get(); }
  /**
   * Only builds the path logs/latest.log under the game directory and does not check that the file
   * exists.
   */
  public static Path logFile() { return gameDir().resolve("logs").resolve("latest.log"); }
}
