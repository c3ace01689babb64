// Stand-in for the helper that hands content to a view: the platform's View.performReceiveContent on
// API 31 and later; below that the view takes the clip's text.
package d0;

import android.content.ClipData;
import android.os.Build;
import android.view.ContentInfo;

public final class t0_2 {
    private t0_2() {}

    /** Returns what the view did not take, or null when it took all of it. */
    public static l3.i_2 g(j.w_2 view, l3.i_2 content) {
        if (Build.VERSION.SDK_INT >= 31) {
            ContentInfo remaining = view.performReceiveContent((ContentInfo) content.f);
            return remaining == null ? null : new l3.i_2(remaining);
        }
        ClipData clip = ((d_2) content.f).f;
        for (int i = 0; i < clip.getItemCount(); i++) {
            view.getText().append(clip.getItemAt(i).coerceToText(view.getContext()));
        }
        return null;
    }
}
