package smpo.server.sync;

/**
 * Операция с таблицей
 */
public enum SyncOperation {
	INSERT,
	UPDATE,
	DELETE,
	EXECUTE
}
