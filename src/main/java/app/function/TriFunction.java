package app.function;

/**
 * Represents a function that accepts three arguments and produces a
 * result. Extends {@link app.base.FunctionBase}.
 */
public interface TriFunction<P1, P2, P3, R> extends app.base.FunctionBase<R> {
    /**
     * Applies this function to the given arguments.
     *
     * @param p1 the first parameter for the function
     * @param p2 the second parameter for the function
     * @param p3 the third parameter for the function
     * @return the function result
     */
    R apply(P1 p1, P2 p2, P3 p3);
}
