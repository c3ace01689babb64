// Stand-in for a builder of content to hand to a view; build() gives an l3.i_2 holding the content.
package d0;

import android.net.Uri;
import android.os.Bundle;

public interface c_2 {
    void B(Uri linkUri);

    void setExtras(Bundle extras);

    l3.i_2 build();
}
