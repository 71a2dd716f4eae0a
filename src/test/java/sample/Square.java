/*
 * Second Shape whose area and constructor are the expected matches for Circle's, and whose varargs
 * describe exercises array types.
 */
package sample;

public class Square extends Shape {
    double side;

    public Square(double side) {
        if (side < 0) {
            throw new IllegalArgumentException("negative side");
        }
        this.side = side;
    }

    public double area() {
        double s = side;
        return s * s;
    }

    public static String describe(String... parts) {
        return String.join(" ", parts);
    }
}
