package connection;

/**
 * The session a connection belongs to.
 */
public interface Session {

	String getId();

}
