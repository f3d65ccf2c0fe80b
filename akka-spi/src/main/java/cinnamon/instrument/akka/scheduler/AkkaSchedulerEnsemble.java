/*
 * Reads the configured scheduler instrumentation names, keeps the enabled ones sorted by their
 * declared dependencies, and fans each scheduleOnce callback out to them. scheduleOnceScheduled
 * gathers one context per member into an array, and the later callbacks index that array by the
 * same position. When no member returned a context, the whole result is EMPTY_CONTEXT, and
 * getContexts expands that back into an array of empty contexts.
 */
package cinnamon.instrument.akka.scheduler;

import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.concurrent.duration.FiniteDuration;

/**
 * Combines several configured scheduler instrumentations, calling each in dependency order
 * (completions in reverse order) with its own context out of an Object[] indexed like the members.
 */
public final class AkkaSchedulerEnsemble extends AkkaSchedulerInstrumentation {

    public static AkkaSchedulerInstrumentation create(final ActorSystem system) throws DisabledException {
        final List<AkkaSchedulerInstrumentation> instrumentations = new LinkedList<>();
        for (String name : configuredInstrumentations(system.settings().config())) {
            final AkkaSchedulerInstrumentation instrumentation = AkkaSchedulerInstrumentation.createFor(name, system);
            // Unknown or failing names come back as the disabled fallback, or as null if even that
            // fails, so both checks drop them.
            if (instrumentation != null && instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }

        final List<AkkaSchedulerInstrumentation> sorted =
            Lists.topologicalSortByClassName(instrumentations, AkkaSchedulerInstrumentation::dependencies);

        if (sorted.isEmpty()) {
            // The empty message makes createFor fall back without logging an info line.
            throw new DisabledException("");
        }
        else if (sorted.size() == 1) {
            // A single member is returned unwrapped, so there is no per-call context array.
            return sorted.get(0);
        }
        else {
            return new AkkaSchedulerEnsemble(sorted);
        }
    }

    private final AkkaSchedulerInstrumentation[] instrumentations;
    private final int length;
    private final Object[] emptyContexts;

    public AkkaSchedulerEnsemble(final List<AkkaSchedulerInstrumentation> list) {
        length = list.size();
        instrumentations = list.toArray(new AkkaSchedulerInstrumentation[length]);
        emptyContexts = new Object[length];
        // This array is only ever read, so it can be shared for every empty context without
        // allocating.
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    private Object[] getContexts(final Object context) {
        return context == EMPTY_CONTEXT ? emptyContexts : (Object[]) context;
    }

    @Override
    public Object scheduleOnceScheduled(FiniteDuration delay) {
        final Object[] result = new Object[length];
        boolean hasContext = false;
        for (int i = 0; i < length; i++) {
            result[i] = instrumentations[i].scheduleOnceScheduled(delay);
            hasContext = hasContext || result[i] != EMPTY_CONTEXT;
        }
        // Example: members that return null and "x" give [null, "x"]; if both return null, the
        // result is null itself.
        return hasContext ? result : EMPTY_CONTEXT;
    }

    @Override
    public void scheduleOnceStarted(Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) instrumentations[i].scheduleOnceStarted(contexts[i]);
    }

    @Override
    public void scheduleOnceCompleted(Object context) {
        final Object[] contexts = getContexts(context);
        // Reverse order, so a member that others depend on completes last, after having started
        // first.
        for (int i = length - 1; i >= 0; i--) instrumentations[i].scheduleOnceCompleted(contexts[i]);
    }

    @Override
    public void scheduleOnceCancelled(Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) instrumentations[i].scheduleOnceCancelled(contexts[i]);
    }
}
