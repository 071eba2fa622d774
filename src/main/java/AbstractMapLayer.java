/**
 * Declares an abstract Enemy subtype with no added members, so it cannot be instantiated directly.
 */
public abstract class AbstractMapLayer extends Enemy {}
