package kd.bos.cache;

/**
 * The session registry beside the per-session data: which session ids are live, and for which
 * account.
 */
public interface SessionableCacheExt {

    void addSessionId(String sessionId, String accountid);

    void removeSessionId(String... sessionId);

    boolean existsSession(String sessionId);

    int getSessionCount();
}
