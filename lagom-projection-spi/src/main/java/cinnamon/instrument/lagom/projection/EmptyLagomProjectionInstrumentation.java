/*
 * Base for instrumentations that do no per-event work: startProcessing and afterUserFlow return
 * EMPTY_CONTEXT, failed and completedProcessing do nothing, and isEnabled reports true unless a
 * subclass overrides it.
 */
package cinnamon.instrument.lagom.projection;

public abstract class EmptyLagomProjectionInstrumentation extends LagomProjectionInstrumentation {

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public Object startProcessing(String processId) {
    return EMPTY_CONTEXT;
  }

  @Override
  public Object afterUserFlow(long offset, String processId, String flowName, Object context) {
    return EMPTY_CONTEXT;
  }

  @Override
  public void failed(String processId, String flowName, Throwable cause) {
  }

  @Override
  public void completedProcessing(long offset, String processId, String flowName, Object context) {
  }

}
