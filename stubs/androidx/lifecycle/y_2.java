/* Stand-in for androidx.lifecycle's view model factory type (not served here); RecordingImporter
 * implements it. */
package androidx.lifecycle;

public interface y_2 {
}
