/*
 * Runs Searcher over the sample sources and over files written to a temporary folder. The tests
 * check which similar methods come back, in what order and how many, and they also check the two
 * static helpers Searcher exposes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Circle;
import sample.ShapeChecks;
import sample.Square;

public class SearcherTest {
    static final String SAMPLE = "src/test/java/sample";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Searches root for methods similar to the first one named name in the sample's file. */
    static List<String> search(String root, String file, String name) throws Exception {
        SuspiciousMethod method = new SuspiciousMethod(SAMPLE + "/" + file, name, -1);
        // Compiled samples are looked up under target/test-classes, so the test classes must be
        // compiled before these tests run.
        Searcher searcher = new Searcher(root, new File("target/test-classes").getAbsolutePath());
        return searcher.searchSimilarCodes(method, List.of(SAMPLE + "/" + file));
    }

    @Test
    public void findsSimilarMethodOfAnotherClass() throws Exception {
        // Only Square's area is expected, not Circle's own area. Its text is re-printed with
        // four-space indents rather than copied from the source layout.
        assertEquals(List.of("public double area() {\n    double s = side;\n    return s * s;\n}"),
                search(SAMPLE, "Circle.java", "area"));
    }

    @Test
    public void sharedSuperclassLiftsConstructorThatNamesAloneWouldDrop() throws Exception {
        // by package, class name and tokens alone, Square(double) scores (0.5 + 0.5) / 2
        List<String> found = search(SAMPLE, "Circle.java", "Circle");
        assertEquals(1, found.size());
        assertTrue(found.get(0).startsWith("public Square(double side)"));
    }

    @Test
    public void nothingAboveThresholdGivesEmptyList() throws Exception {
        // No method clears the threshold, and the result is an empty list rather than null.
        assertEquals(List.of(), search(SAMPLE, "ShapeChecks.java", "checkArea"));
    }

    @Test
    public void skipsFileThatDoesNotParse() throws Exception {
        Files.writeString(folder.newFile("Broken.java").toPath(), "class Circle { public double area( {");
        // The temporary root holds only the broken file, so a parse failure must yield no matches
        // instead of an exception.
        assertEquals(List.of(), search(folder.getRoot().getPath(), "Circle.java", "area"));
    }

    @Test
    public void keepsFiveBestFirst() throws Exception {
        StringBuilder source = new StringBuilder("package sample;\n");
        List<String> tails = new ArrayList<>();
        String tail = "";
        // Writes seven classes, CircleA to CircleG, where class k's area adds k extra terms:
        // CircleA matches Circle's area exactly, and CircleC ends in r * r + x0 + x1.
        for (int k = 0; k < 7; k++) {
            source.append("class Circle").append((char) ('A' + k)).append(" { public double area() {")
                    .append(" double r = radius; return Math.PI * r * r").append(tail).append("; } }\n");
            // The tail is recorded before it grows, so tails.get(k) is exactly the extra text of
            // class k.
            tails.add(tail);
            tail += " + x" + k;
        }
        Files.writeString(folder.newFile("Circles.java").toPath(), source);
        List<String> found = search(folder.getRoot().getPath(), "Circle.java", "area");
        assertEquals(5, found.size());
        for (int k = 0; k < 5; k++) {
            // The trailing semicolon stops tails.get(1), r * r + x0;, from also matching CircleC's
            // longer sum, so the check pins both ranking and position.
            assertTrue(found.get(k).contains("r * r" + tails.get(k) + ";"));
        }
    }

    @Test
    public void comparesVarargsConstructorsWithTheirDots() throws Exception {
        File bag = folder.newFile("Bag.java");
        Files.writeString(bag.toPath(), "class Bag { Bag(String... items) { this.items = items; } }");
        Files.writeString(folder.newFile("Sack.java").toPath(), "class Sack { Sack(String... items) { this.items = items; } }");
        SuspiciousMethod method = new SuspiciousMethod(bag.getPath(), "Bag", -1);
        Searcher searcher = new Searcher(folder.getRoot().getPath(), folder.getRoot().getPath());
        // Both files declare the same String... constructor, and Bag's file is also given in the
        // file list; exactly one match is expected.
        assertEquals(1, searcher.searchSimilarCodes(method, List.of(bag.getPath())).size());
    }

    @Test
    public void splitsCamelCase() {
        assertEquals(List.of("Shape", "Checks"), Searcher.splitCamelCase("ShapeChecks"));
        assertEquals(List.of(), Searcher.splitCamelCase(""));
    }

    @Test
    public void relatesClassesBySharedSuperclassOnly() {
        assertTrue(Searcher.areClassesRelated(Circle.class, Square.class));
        // ShapeChecks shares only Object with Circle, and that does not count as a relation.
        assertFalse(Searcher.areClassesRelated(Circle.class, ShapeChecks.class));
    }
}
