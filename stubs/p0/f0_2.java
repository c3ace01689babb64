// Stand-in for timed metadata: a type the code names but calls no member of.
package p0;

public class f0_2 {
}
