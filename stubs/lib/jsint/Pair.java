// Plain stand-in for JScheme's jsint.Pair (no registry serves it): a list cell, the list ending at
// a null rest.
package jsint;

public class Pair {
    public Object first;
    public Pair rest;

    public Pair(Object first, Pair rest) {
        this.first = first;
        this.rest = rest;
    }

    public int length() {
        int n = 0;
        for (Pair p = this; p != null; p = p.rest) {
            n++;
        }
        return n;
    }

    public Object nth(int index) {
        Pair p = this;
        for (int i = 0; i < index; i++) {
            p = p.rest;
        }
        return p.first;
    }
}
