/* Stand-in for androidx.lifecycle's SavedStateHandlesVM, the view model that
 * SavedStateHandlesVMInitializer builds; the served lifecycle-viewmodel-savedstate keeps it
 * internal, so Kotlin code outside it can't name it. */
package androidx.lifecycle;

public class SavedStateHandlesVM extends ViewModel {
}
