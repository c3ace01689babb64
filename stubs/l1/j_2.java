// Stand-in for a track selector: a type the code names but calls no member of.
package l1;

public class j_2 {
}
