/*
 * Callback pair for reporting a progress value as it changes and then signalling completion.
 */
package unnamed;

public interface ProgressListener {
    void onProgressChanged(int progress);

    void onFinished();
}
