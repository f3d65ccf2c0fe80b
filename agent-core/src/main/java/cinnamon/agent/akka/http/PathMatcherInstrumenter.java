/*
 * Registers bytecode transformations for the Akka HTTP path-matching types through one
 * TransformerAdder lambda that chains agentBuilder.transform calls. The first call targets
 * PathMatcher with the HTTP-context class additions from HttpExtInstrumenter. Each of the other
 * four pairs a type-and-method matcher with a MethodWrappingTransformer built for
 * InstrumentedPathMatcher, mapping one apply method onto an around method with the same
 * descriptor. The Matching and Matched variants of apply are registered separately, once for
 * PathMatcher and once for PathMatchers.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class PathMatcherInstrumenter {

    private static final String PATH_MATCHER =
            "akka/http/scaladsl/server/PathMatcher";
    private static final String PATH_MATCHERS =
            "akka/http/scaladsl/server/PathMatchers";
    private static final String INSTRUMENTED_PATH_MATCHER =
            "akka/http/scaladsl/server/InstrumentedPathMatcher";
    /**
     * JVM method descriptors that both take a Uri$Path and differ only in return type, so apply
     * with each descriptor is a distinct method and needs its own wrap registration.
     */
    private static final String MATCHING_SIGNATURE =
            "(Lakka/http/scaladsl/model/Uri$Path;)Lakka/http/scaladsl/server/PathMatcher$Matching;";
    private static final String MATCHED_SIGNATURE =
            "(Lakka/http/scaladsl/model/Uri$Path;)Lakka/http/scaladsl/server/PathMatcher$Matched;";
    private static final String METHOD_APPLY_MATCHING =
            "apply" + MATCHING_SIGNATURE;
    /**
     * Each around name reuses the descriptor of the apply it wraps, so the wrapper accepts and
     * returns exactly the same types as the original.
     */
    private static final String METHOD_AROUND_APPLY_MATCHING =
            "applyMatching" + MATCHING_SIGNATURE;
    private static final String METHOD_APPLY_MATCHED =
            "apply" + MATCHED_SIGNATURE;
    private static final String METHOD_AROUND_APPLY_MATCHED =
            "applyMatched" + MATCHED_SIGNATURE;

   public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
           (agentBuilder, data) -> agentBuilder
                   .transform(PATH_MATCHER, HttpExtInstrumenter.addHttpContextClasses(data))
                   .transform(PATH_MATCHER,
                               new AgentBuilder.TransformerBuilder.IsTypeWithMethodMatcher(
                                    PATH_MATCHER, METHOD_APPLY_MATCHING,
                                       new MethodWrappingTransformer(data, INSTRUMENTED_PATH_MATCHER)
                                               .wrap(METHOD_APPLY_MATCHING, METHOD_AROUND_APPLY_MATCHING)))
                   .transform(PATH_MATCHER,
                               new AgentBuilder.TransformerBuilder.IsTypeWithMethodMatcher(
                                       PATH_MATCHER, METHOD_APPLY_MATCHED,
                                       new MethodWrappingTransformer(data, INSTRUMENTED_PATH_MATCHER)
                                               .wrap(METHOD_APPLY_MATCHED, METHOD_AROUND_APPLY_MATCHED)))
                   .transform(PATH_MATCHERS,
                               new AgentBuilder.TransformerBuilder.IsTypeWithMethodMatcher(
                                       PATH_MATCHER, METHOD_APPLY_MATCHING,
                                       new MethodWrappingTransformer(data, INSTRUMENTED_PATH_MATCHER)
                                               .wrap(METHOD_APPLY_MATCHING, METHOD_AROUND_APPLY_MATCHING)))
                   .transform(PATH_MATCHERS,
                               new AgentBuilder.TransformerBuilder.IsTypeWithMethodMatcher(
                                       PATH_MATCHER, METHOD_APPLY_MATCHED,
                                       new MethodWrappingTransformer(data, INSTRUMENTED_PATH_MATCHER)
                                               .wrap(METHOD_APPLY_MATCHED, METHOD_AROUND_APPLY_MATCHED)));
}
