/* Stand-in for the androidx.lifecycle initializer of v_2 (not served here): builds a new view model
 * from the creation extras. */
package androidx.lifecycle;

import viewmodel.ViewModelExtras;

public final class s_2 {
    public static final s_2 a = new s_2();

    public Object invoke(ViewModelExtras extras) {
        return new v_2();
    }
}
