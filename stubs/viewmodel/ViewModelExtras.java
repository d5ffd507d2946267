/* Stand-in for the view model creation extras of androidx.lifecycle (not served here): what a view
 * model initializer is given. */
package viewmodel;

public class ViewModelExtras {
}
