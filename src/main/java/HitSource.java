/**
 * Anything that can strike an actor (an Enemy's melee hit); canTarget takes it.
 */
public interface HitSource {}
