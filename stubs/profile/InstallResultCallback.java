/* Stand-in for the profile installer's result callback (androidx.profileinstaller is not served
 * here): told the result code of a profile install. */
package profile;

import java.io.Serializable;

public interface InstallResultCallback {
    void onResult(int code, Serializable data);
}
