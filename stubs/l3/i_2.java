// Stand-in for a holder of one object (field f): the platform content being built or
// built (API 31 and later), a manifest or an owner. Built from a clip it is a content builder that
// hands on to the platform's ContentInfo.Builder.
package l3;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public class i_2 implements d0.c_2 {
    public Object f;

    public i_2(Object f) {
        this.f = f;
    }

    public i_2(ClipData clip, int source) {
        this(new ContentInfo.Builder(clip, source));
    }

    @Override
    public void B(Uri linkUri) {
        ((ContentInfo.Builder) f).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) f).setExtras(extras);
    }

    @Override
    public i_2 build() {
        return new i_2(((ContentInfo.Builder) f).build());
    }
}
