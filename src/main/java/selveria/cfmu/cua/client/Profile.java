package selveria.cfmu.cua.client;

/**
 * Profile of a client application's user, as returned by {@link RemoteProfileServer}.
 */
public interface Profile {
}
