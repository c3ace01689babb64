// Stand-in for a holder of one object (field f): a manifest or an owner.
package l3;

public class i_2 {
    public Object f;

    public i_2(Object f) {
        this.f = f;
    }
}
