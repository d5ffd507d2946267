/* Stand-in for the initializer of SavedStateHandlesVM, a lambda inside androidx.lifecycle that no
 * code outside it can name: builds a new view model from the creation extras. */
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class SavedStateHandlesVMInitializer {
    public static final SavedStateHandlesVMInitializer INSTANCE = new SavedStateHandlesVMInitializer();

    public SavedStateHandlesVM invoke(CreationExtras extras) {
        return new SavedStateHandlesVM();
    }
}
