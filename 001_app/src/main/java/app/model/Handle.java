package app.model;

/**
 * The handle of a contact; sessions compare handles with equals.
 */
public interface Handle {
}
