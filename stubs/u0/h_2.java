// Stand-in for a lifecycle: a type the code names but calls no member of.
package u0;

public class h_2 {
}
