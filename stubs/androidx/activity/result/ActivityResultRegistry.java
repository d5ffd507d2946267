/* Stand-in for androidx.activity.result.ActivityResultRegistry (androidx is not served here): the
 * activity hands it to the billing calls, which use none of its members. */
package androidx.activity.result;

public class ActivityResultRegistry {
}
