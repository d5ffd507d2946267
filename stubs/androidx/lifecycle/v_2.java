/* Stand-in for the androidx.lifecycle view model that s_2 builds (not served here). */
package androidx.lifecycle;

public class v_2 {
}
