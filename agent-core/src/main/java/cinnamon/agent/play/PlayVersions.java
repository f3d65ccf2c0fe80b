/*
 * Version bounds that PlayInstrumenterData.selectFor compares against to choose the Play 2.7 or
 * 2.8 jar set.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.util.Version;

public final class PlayVersions {

  public static final Version PLAY_27_VERSION = new Version("2.7");
  public static final Version PLAY_28_VERSION = new Version("2.8");

  private PlayVersions() {}
}
