/*
 * Models a circle whose area comes from its radius, with a static Builder that stores a radius and
 * builds a Circle from it.
 */
package sample;

public class Circle extends Shape {
    double radius;

    /**
     * Reads the enclosing circle's radius when run, so it prints the current value.
     */
    Runnable printer = new Runnable() {
        public void run() {
            System.out.println(radius);
        }
    };

    public Circle(double radius) {
        this.radius = radius;
    }

    public double area() {
        double r = radius;
        // Radius 1.0 gives about 3.14159.
        return Math.PI * r * r;
    }

    public static class Builder {
        double radius;

        public Builder(double radius) {
            this.radius = radius;
        }

        /**
         * Each call creates a new Circle.
         */
        public Circle build() {
            return new Circle(radius);
        }

        class Deep {
            int depth() {
                return 3;
            }
        }
    }

    class Ring {
        int width;

        Ring(int width) {
            this.width = width;
        }
    }

    enum Kind {
        ROUND("round");

        final String text;

        Kind(String text) {
            this.text = text;
        }

        String label() {
            return text;
        }
    }
}
