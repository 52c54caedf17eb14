package app.protocol;

/**
 * A contact that a client or session connects to.
 */
public interface ChatUsers {
}
