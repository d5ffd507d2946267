package app.bridge;

/** Receives the error status of a native video recording for the page. */
public interface StatusCallback {
    void reportVideoRec(String message);
}
