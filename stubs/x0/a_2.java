// Stand-in for an event owner: a type the code names but calls no member of.
package x0;

public class a_2 {
}
