// Stand-in for a playback error: a type the code names but calls no member of.
package p0;

public class i0_2 {
}
