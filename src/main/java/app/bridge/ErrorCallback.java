package app.bridge;

/** Receives the failure message of a billing call. */
public interface ErrorCallback {
    void onError(String message);
}
