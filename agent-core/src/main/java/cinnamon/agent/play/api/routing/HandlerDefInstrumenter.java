/*
 * Registers a transform of Play's HandlerDef class built by Helpers.addScalaVars with the name
 * cnmEndpointName and String type. It uses the PlayInstrumenterData that selectFor chose, so the
 * transform follows the detected Play and Scala versions.
 */
package cinnamon.agent.play.api.routing;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

public final class HandlerDefInstrumenter {

  public static String HANDLER_DEF = "play/api/routing/HandlerDef";
  private static final String NAME_FIELD = "cnmEndpointName";
  private static final String STRING_TYPE = "Ljava/lang/String;";

  public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) ->
    builder.transform(HANDLER_DEF, Helpers.addScalaVars(data, HANDLER_DEF, NAME_FIELD, STRING_TYPE));
}
