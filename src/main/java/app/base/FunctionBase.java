package app.base;

/**
 * Common base of the function interfaces, such as {@link app.function.TriFunction}, that produce
 * a result of type R. Nothing in this app implements it.
 */
public interface FunctionBase<R> {
}
