/*
 * Combines several instrumentations into one by fanning every hook out over the enabled ones. Each
 * context it returns is an array with one slot per child, in sorted order. On later calls it
 * splits that array so each child gets back only its own context. When every child returns null,
 * it returns EMPTY_CONTEXT instead of an array. getContexts then turns that null back into an
 * array of nulls, so the children never see the difference.
 */
package cinnamon.instrument.play.ws;

import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PlayWSEnsemble extends PlayWSInstrumentation {

    /**
     * The class names come from CONFIG_PATH in the actor system's config, not from the list given
     * to PlayWSInstrumentation.create. Each one is built through the reflective factory, and
     * disabled results are dropped.
     */
    public static PlayWSInstrumentation create(ActorSystem system) throws DisabledException {
        List<String> classNames = system.settings().config().getStringList(CONFIG_PATH);
        List<PlayWSInstrumentation> instrumentations = new LinkedList<>();
        for (String className : classNames) {
            PlayWSInstrumentation instrumentation = create(className, system);
            if (instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }
        // Children are ordered by each one's dependencies(). Hooks run in this order, and
        // clientResponseCompleted runs in the reverse order.
        List<PlayWSInstrumentation> sorted = Lists.topologicalSortByClassName(instrumentations, PlayWSInstrumentation::dependencies);
        // If nothing is enabled, the exception has an empty message, so the factory falls back
        // without logging at info. A single enabled instrumentation is returned unwrapped, which
        // avoids the per-call array work.
        if (sorted.isEmpty()) throw new DisabledException("");
        else if (sorted.size() == 1) return sorted.get(0);
        else return new PlayWSEnsemble(sorted);
    }

    private final PlayWSInstrumentation[] instrumentations;
    private final int length;

    /**
     * Reused for every call that receives EMPTY_CONTEXT. It only hands its null elements to
     * children and is never written after construction.
     */
    private final Object[] emptyContexts;

    public PlayWSEnsemble(List<PlayWSInstrumentation> list) {
        this.length = list.size();
        this.instrumentations = new PlayWSInstrumentation[length];
        list.toArray(this.instrumentations);
        this.emptyContexts = new Object[length];
        Arrays.fill(this.emptyContexts, EMPTY_CONTEXT);
    }

    @Override
    public <T> T access(Class<T> clazz) {
        // The ensemble itself matches first. Otherwise the first child in sorted order that yields
        // a match wins, so a later child of the same type is hidden; getAll returns all of them.
        if (clazz.isInstance(this)) return (T) this;
        else {
            for (int i = 0; i < length; i++) {
                T instr = instrumentations[i].access(clazz);
                if (instr != null) return instr;
            }
            return null;
        }
    }

    public <T> List<T> getAll(Class<T> clazz) {
        List<T> list = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            T instr = instrumentations[i].access(clazz);
            if (instr != null) list.add(instr);
        }
        return list;
    }

    /**
     * An array from this ensemble's own hooks is cast back. null maps to the shared all-null
     * array, so the index i stays valid in every loop.
     */
    private final Object[] getContexts(Object context) {
        if (context == EMPTY_CONTEXT) return emptyContexts;
        else return (Object[]) context;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Object clientCreated() {
        Object[] contexts = new Object[length];
        // For example, children returning null and X give [null, X]. Children returning null and
        // null give EMPTY_CONTEXT, and no array is kept for that client.
        boolean notAllNull = false;
        for (int i = 0; i < length; i++) {
            Object o = instrumentations[i].clientCreated();
            contexts[i] = o;
            if (o != null) notAllNull = true;
        }

        if (notAllNull) return contexts;
        else return EMPTY_CONTEXT;
    }

    @Override
    public void clientDestroyed(Object clientContext) {
        Object[] contexts = getContexts(clientContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].clientDestroyed(contexts[i]);
        }
    }

    @Override
    public Object clientRequest(HttpRequest request, Object clientContext) {
        // Child i receives the i-th slot of the client context, so it sees exactly the value it
        // returned from clientCreated.
        Object[] contexts = getContexts(clientContext);
        Object[] newContexts = new Object[length];
        boolean notAllNull = false;
        for (int i = 0; i < length; i++) {
            Object o = instrumentations[i].clientRequest(request, contexts[i]);
            newContexts[i] = o;
            if (o != null) notAllNull = true;
        }
        if (notAllNull) return newContexts;
        else return EMPTY_CONTEXT;
    }

    @Override
    public Object clientResponse(HttpResponse response, Object requestContext) {
        Object[] contexts = getContexts(requestContext);
        Object[] newContexts = new Object[length];
        boolean notAllNull = false;
        for (int i = 0; i < length; i++) {
            Object o = instrumentations[i].clientResponse(response, contexts[i]);
            newContexts[i] = o;
            if (o != null) notAllNull = true;
        }
        if (notAllNull) return newContexts;
        else return EMPTY_CONTEXT;
    }


    @Override
    public void clientResponseCompleted(Object requestContext) {
        Object[] contexts = getContexts(requestContext);
        // The loop runs in reverse so the last-started child finishes first, like nested scopes.
        // With children A then B, B completes before A.
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].clientResponseCompleted(contexts[i]);
        }
    }


}
