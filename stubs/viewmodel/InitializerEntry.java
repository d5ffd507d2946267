/* Stand-in for a view model initializer of androidx.lifecycle (not served here): names the class
 * that the initializer builds. */
package viewmodel;

public final class InitializerEntry {
    public final Class<?> modelClass;

    public InitializerEntry(Class<?> modelClass) {
        this.modelClass = modelClass;
    }
}
