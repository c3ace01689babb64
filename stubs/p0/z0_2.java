// Stand-in for track selection parameters: a type the code names but calls no member of.
package p0;

public class z0_2 {
}
