// Plain stand-in for JScheme's jsint.Procedure (no registry serves it): a procedure taking between
// minArgs and maxArgs arguments.
package jsint;

public abstract class Procedure {
    public final int minArgs;
    public final int maxArgs;

    public Procedure(int minArgs, int maxArgs) {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object apply(Object[] args);
}
