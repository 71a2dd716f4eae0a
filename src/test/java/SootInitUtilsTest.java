/*
 * Builds one Soot scene and call graph from the compiled samples, with ShapeChecks.checkArea as
 * the only entry point. The tests check how test names, suspicious methods and full signatures
 * resolve to SootMethods, and how source type names match Soot's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.G;
import soot.Scene;
import soot.SootMethod;

public class SootInitUtilsTest {
    static final String CIRCLE = "src/test/java/sample/Circle.java";
    static final String CHECK = "sample.ShapeChecks::checkArea";
    /**
     * Filled by getTestSootMethodsFromTestNames in both directions: SootMethod to test name, and
     * test name to SootMethod.
     */
    static final Map<SootMethod, String> testNames = new HashMap<>();
    static final Map<String, SootMethod> testMethods = new HashMap<>();
    /**
     * Set once in buildCallGraph and shared by every test; index 0 is checkArea.
     */
    static List<SootMethod> tests;

    @BeforeClass
    public static void buildCallGraph() {
        // G.reset clears Soot's global singletons, so a scene left by an earlier class in the same
        // JVM does not leak in.
        G.reset();
        SootInitUtils.sootInit(new File("target/test-classes").getAbsolutePath());
        SootInitUtils.excludeJDKLibrary();
        tests = SootInitUtils.getTestSootMethodsFromTestNames(new String[]{CHECK}, testNames, testMethods);
        SootInitUtils.constructCallGraph(tests);
    }

    static String resolve(String name) throws Exception {
        return SootInitUtils.getSootMethodFromSM(new SuspiciousMethod(CIRCLE, name, -1)).getSignature();
    }

    @Test
    public void callGraphHoldsEdgeFromTestToCalledMethod() {
        List<String> callees = new ArrayList<>();
        Scene.v().getCallGraph().edgesOutOf(tests.get(0)).forEachRemaining(e -> callees.add(e.tgt().getSignature()));
        // checkArea calls build on the nested builder, which Soot names Circle$Builder.
        assertTrue(callees.contains("<sample.Circle$Builder: sample.Circle build()>"));
    }

    @Test
    public void mapsTestNamesToSootMethods() {
        SootMethod check = tests.get(0);
        assertEquals("<sample.ShapeChecks: void checkArea()>", check.getSignature());
        assertEquals(CHECK, testNames.get(check));
        assertSame(check, testMethods.get(CHECK));
    }

    @Test
    public void mapsSuspiciousMethodsToSootMethods() throws Exception {
        SuspiciousMethod build = new SuspiciousMethod(CIRCLE, "build", -1);
        Map<String, SuspiciousMethod> signatures = new HashMap<>();
        List<SootMethod> found = SootInitUtils.getSootMethodsFromSMs(List.of(build), signatures);
        assertEquals("<sample.Circle$Builder: sample.Circle build()>", found.get(0).getSignature());
        // The map is keyed by the Soot signature and holds the very SuspiciousMethod passed in.
        assertSame(build, signatures.get(found.get(0).getSignature()));
    }

    @Test
    public void mapsSignaturesToSootMethods() {
        // The source parameter String... appears as String[] in Soot's signature.
        String signature = "<sample.Square: java.lang.String describe(java.lang.String[])>";
        assertEquals(signature, SootInitUtils.getSootMethodsFromSubSignatures(new String[]{signature}).get(0).getSignature());
    }

    @Test
    public void matchesSourceTypesWithSootTypes() {
        assertTrue(SootInitUtils.isSameType("java.lang.String", "String"));
        assertTrue(SootInitUtils.isSameType("java.util.List", "List<String>"));
        // Source names are short, may carry generics, nest with a dot and write varargs with dots.
        // Soot names are qualified, nest with $ and use [].
        assertTrue(SootInitUtils.isSameType("sample.Circle$Builder", "Circle.Builder"));
        assertTrue(SootInitUtils.isSameType("java.lang.String[]", "String..."));
        assertFalse(SootInitUtils.isSameType("double", "int"));
    }

    @Test
    public void innerClassConstructorTakesOuterInstanceFirst() throws Exception {
        // The source declares Ring(int), but the compiled constructor of a non-static inner class
        // takes the enclosing Circle first.
        assertEquals("<sample.Circle$Ring: void <init>(sample.Circle,int)>", resolve("Ring"));
    }

    @Test
    public void fieldMethodIsFoundInAnonymousClass() throws Exception {
        // run sits in the anonymous Runnable assigned to the printer field, which compiles to
        // Circle$1.
        assertEquals("<sample.Circle$1: void run()>", resolve("run"));
    }

    @Test
    public void testNameDropsSuffixAndFindsInheritedMethod() {
        List<SootMethod> found = SootInitUtils.getTestSootMethodsFromTestNames(
                new String[]{CHECK + "[fast]", "sample.Square::name"}, new HashMap<>(), new HashMap<>());
        // The [fast] suffix is dropped, which gives the same SootMethod as checkArea itself.
        assertSame(tests.get(0), found.get(0));
        // Square does not declare name, so the method found is the one inherited from Shape.
        assertEquals("<sample.Shape: java.lang.String name()>", found.get(1).getSignature());
    }
}
