/* Stand-in for androidx.lifecycle's view model initializer: names the class that the initializer
 * builds, which the served ViewModelInitializer keeps internal. */
package viewmodel;

public final class InitializerEntry {
    public final Class<?> modelClass;

    public InitializerEntry(Class<?> modelClass) {
        this.modelClass = modelClass;
    }
}
