package app.bridge;

/** Told when a billing call has finished. */
public interface CompletionCallback {
    void onDone();
}
