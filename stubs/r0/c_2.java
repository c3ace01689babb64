// Stand-in for a group of cues: a type the code names but calls no member of.
package r0;

public class c_2 {
}
