// Stand-in for a media source factory: a type the code names but calls no member of.
package m1;

public class d_2 {
}
