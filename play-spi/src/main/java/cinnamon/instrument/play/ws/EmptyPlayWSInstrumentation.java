/*
 * Does nothing while reporting itself enabled. Every hook that produces a context returns
 * EMPTY_CONTEXT (null), and the destroy and completion hooks are empty. A subclass overrides only
 * the hooks it needs.
 */
package cinnamon.instrument.play.ws;

public abstract class EmptyPlayWSInstrumentation extends PlayWSInstrumentation {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Object clientCreated() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void clientDestroyed(Object clientContext) {

    }

    @Override
    public Object clientRequest(HttpRequest request, Object clientContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object clientResponse(HttpResponse response, Object requestContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void clientResponseCompleted(Object requestContext) {

    }

}
