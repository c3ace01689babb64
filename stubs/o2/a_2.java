// Stand-in for a value collected by a list builder: a type the code names but calls no member of.
package o2;

public class a_2 {
}
