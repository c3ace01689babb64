// Stand-in for a map.
package t3;

import java.util.HashMap;

public class b1_2 extends HashMap {
}
