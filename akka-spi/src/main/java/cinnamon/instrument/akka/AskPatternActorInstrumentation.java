package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.util.Timeout;

/**
 * Callbacks of the ask pattern, made by an instrumented PromiseActorRef when the system's
 * instrumentation implements this interface. The context that askStarted returns is handed back
 * to askCompleted or askTimedOut.
 */
public interface AskPatternActorInstrumentation {

    Object askStarted(ActorRef actor, Object message, Timeout timeout);

    void askCompleted(ActorRef actor, Object message, Object reply, Object context);

    void askTimedOut(ActorRef actor, Object message, Timeout timeout, Object context);
}
