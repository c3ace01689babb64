// Stand-in for a media source module: a type the code names but calls no member of.
package i1;

public class v_2 {
}
