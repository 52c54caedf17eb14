package connection;

/**
 * What a transfer task is given beside its connection.
 */
public interface ConnectionContext {
}
