// Stand-in for BetterModel's API: a subscription on the event bus.
package kr.toxicity.model.api.event;

public interface ModelEventListener {
    void unregister();
}
