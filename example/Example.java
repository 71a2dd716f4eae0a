/*
 * Takes a source root, a class root, a source file, a method name, a 1-based line and one test
 * written as pkg.Class::method. It fills a SuspiciousMethod with similar code found under the
 * source root and with the trimmed text of that line, then prints it. It then builds a Soot call
 * graph rooted at the test and prints the callers of each method the suspicious method resolves
 * to.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import soot.Scene;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.Edge;

/**
 * Usage: Example sourceRoot classRoot file methodName line pkg.Class::testMethod
 * Prints the fault record of the suspicious method, then its Soot method and callers.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String sourceRoot = args[0], classRoot = args[1], file = args[2], methodName = args[3];
        int line = Integer.parseInt(args[4]);

        SuspiciousMethod method = new SuspiciousMethod(file, methodName, line);
        method.setSimilarCodes(new Searcher(sourceRoot, classRoot).searchSimilarCodes(method, List.of(file)));
        method.setSuspiciousLines(List.of(line));
        // The list is 0-based, hence line - 1; a line of 0 or one past the end of the file throws
        // IndexOutOfBoundsException.
        method.setSuspiciousLineCodes(List.of(Files.readAllLines(Paths.get(file)).get(line - 1).trim()));
        method.setSourcePath(file);
        System.out.println(method);

        SootInitUtils.sootInit(classRoot);
        SootInitUtils.excludeJDKLibrary();
        List<SootMethod> tests = SootInitUtils.getTestSootMethodsFromTestNames(
                new String[]{args[5]}, new HashMap<>(), new HashMap<>());
        SootInitUtils.constructCallGraph(tests);
        Map<String, SuspiciousMethod> signatures = new HashMap<>();
        for (SootMethod sootMethod : SootInitUtils.getSootMethodsFromSMs(List.of(method), signatures)) {
            List<String> callers = new ArrayList<>();
            // Only edges in the graph built from the one test count, so callers the test never
            // reaches are not listed.
            Scene.v().getCallGraph().edgesInto(sootMethod).forEachRemaining((Edge e) -> callers.add(e.src().getSignature()));
            System.out.println(sootMethod.getSignature() + " called by " + callers);
        }
    }
}
