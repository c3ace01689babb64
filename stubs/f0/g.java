// Stand-in for content committed by an input method; hands on to the platform's InputContentInfo.
package f0;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class g {
    private final InputContentInfo info;

    public g(InputContentInfo info) {
        this.info = info;
    }

    /** Asks for read permission on the content URI. */
    public void g() {
        info.requestPermission();
    }

    /** The platform object. */
    public Object e() {
        return info;
    }

    public ClipDescription getDescription() {
        return info.getDescription();
    }

    public Uri f() {
        return info.getContentUri();
    }

    public Uri h() {
        return info.getLinkUri();
    }
}
