// Stand-in for audio attributes: a type the code names but calls no member of.
package p0;

public class d_2 {
}
