package sample;

/** Sample project searched by the example and the tests: the shared superclass. */
public abstract class Shape {
    public abstract double area();

    public String name() {
        return getClass().getSimpleName();
    }
}
