package sample;

/** A test-like class of the sample project; its methods are the call graph's entry points. */
public class ShapeChecks {
    public void checkArea() {
        Shape shape = new Circle.Builder(1.0).build();
        if (shape.area() <= new Square(1.0).area()) {
            throw new AssertionError(shape.name());
        }
    }
}
