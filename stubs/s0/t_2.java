// Stand-in for a data buffer handed to caption consumers: a type the code names but calls no member of.
package s0;

public class t_2 {
}
