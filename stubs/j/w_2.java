// Stand-in for a text-editing view that receives content.
package j;

import android.content.Context;
import android.widget.EditText;

public class w_2 extends EditText {
    public w_2(Context context) {
        super(context);
    }
}
