// Stand-in for the nostr-java library type nostr.event.BaseEvent: the common supertype of events.
package nostr.event;

public abstract class BaseEvent {
}
