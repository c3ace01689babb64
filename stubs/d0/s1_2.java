// Stand-in for window insets: holds androidx.core's WindowInsetsCompat.
package d0;

import androidx.core.view.WindowInsetsCompat;

public final class s1_2 {
    public final WindowInsetsCompat a;

    public s1_2(WindowInsetsCompat a) {
        this.a = a;
    }
}
