package app.model;

/**
 * One change in a batch that contact listeners receive whole.
 */
public interface ContactUpdate {
}
