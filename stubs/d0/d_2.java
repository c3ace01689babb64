// Stand-in for the content builder used below API 31, where the platform has no ContentInfo.
package d0;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

public final class d_2 implements c_2 {
    public ClipData f;
    public int g;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void B(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public l3.i_2 build() {
        return new l3.i_2(this);
    }
}
