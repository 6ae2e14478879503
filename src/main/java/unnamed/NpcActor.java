package unnamed;

/** A person the player talks to: its record's param is its talk script. */
public final class NpcActor extends Actor {
}
