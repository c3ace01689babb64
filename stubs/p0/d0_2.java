// Stand-in for media metadata: a type the code names but calls no member of.
package p0;

public class d0_2 {
}
