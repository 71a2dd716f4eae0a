/*
 * Builds SuspiciousMethod from the sample sources and checks what it records: member kind,
 * package, $-joined class name, 1-based line range, return type, argument types and keywords. It
 * also checks the record text the object produces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SuspiciousMethodTest {
    static final String CIRCLE = "src/test/java/sample/Circle.java";

    @Test
    public void locatesConstructorOfMemberClass() throws Exception {
        SuspiciousMethod builder = new SuspiciousMethod(CIRCLE, "Builder", 25);
        assertEquals("constructor", builder.mType);
        assertEquals("sample", builder.packageName);
        assertEquals("Circle$Builder", builder.className);
        assertEquals(24, builder.lineBegin);
        assertEquals(26, builder.lineEnd);
        assertEquals("void", builder.returnType);
        assertEquals(List.of("double"), builder.arguments);
        // Keywords include at least the member name, the parameter type and the field name used in
        // the body.
        assertTrue(builder.keywords.containsAll(List.of("Builder", "double", "radius")));
    }

    @Test
    public void writesFaultRecord() throws Exception {
        SuspiciousMethod area = new SuspiciousMethod(CIRCLE, "area", -1);
        area.setSimilarCodes(List.of("double area() {\n    return s * s;\n}"));
        area.setSuspiciousLines(List.of(18));
        area.setSuspiciousLineCodes(List.of("return Math.PI * r * r;"));
        area.setSourcePath("sample/Circle.java");
        // line_begin and line_end come from parsing and the rest from the setters. Newlines are
        // removed from similar methods, and list items are single-quoted.
        assertEquals("{\"file_path\":\"sample/Circle.java\", \"fault_method\":\"area\", \"line_begin\":16,"
                + " \"line_end\":19, \"fault_lines\":[18], \"fault_line_codes\":['return Math.PI * r * r;'],"
                + " \"similar_methods\":['double area() {    return s * s;}']}", area.toString());
    }

    @Test
    public void listCodesSwapQuotesAndKeepEmptyListBracketed() {
        // Items are wrapped in single quotes and joined with bare commas; a quote inside an item
        // comes back as the marker text shown.
        assertEquals("['a irnlgkjidlbirnlgkjidl','c']", SuspiciousMethod.getListCodes(List.of("a 'b'", "c")));
        assertEquals("[]", SuspiciousMethod.getListCodes(List.of()));
    }

    @Test
    public void lineInsideNoMatchLeavesLineBeginUnset() throws Exception {
        assertEquals(-1, new SuspiciousMethod(CIRCLE, "area", 5).lineBegin);
    }

    @Test
    public void memberClassMethodsAreRecordedUnderTheirOwnClass() throws Exception {
        SuspiciousMethod build = new SuspiciousMethod(CIRCLE, "build", -1);
        assertEquals("method", build.mType);
        assertEquals("Circle$Builder", build.className);
        // Each nesting level adds another $ segment.
        assertEquals("Circle$Builder$Deep", new SuspiciousMethod(CIRCLE, "depth", -1).className);
    }

    @Test
    public void findsEnumMethodsAndConstructors() throws Exception {
        SuspiciousMethod label = new SuspiciousMethod(CIRCLE, "label", -1);
        assertEquals("method", label.mType);
        assertEquals("Circle$Kind", label.className);
        SuspiciousMethod kind = new SuspiciousMethod(CIRCLE, "Kind", -1);
        assertEquals("constructor", kind.mType);
        assertEquals(List.of("String"), kind.arguments);
    }

    @Test
    public void methodOfAnonymousClassInFieldIsFieldMethod() throws Exception {
        SuspiciousMethod run = new SuspiciousMethod(CIRCLE, "run", -1);
        // The kind is spelled filedMethod. The method is recorded under the outer Circle, with
        // lineBegin at run's own line rather than the field's.
        assertEquals("filedMethod", run.mType);
        assertEquals("Circle", run.className);
        assertEquals(7, run.lineBegin);
    }

    @Test
    public void varargsParameterKeepsItsDots() throws Exception {
        SuspiciousMethod describe = new SuspiciousMethod("src/test/java/sample/Square.java", "describe", -1);
        assertEquals(List.of("String..."), describe.arguments);
    }
}
