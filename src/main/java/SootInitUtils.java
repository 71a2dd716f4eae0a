/*
 * Wraps the Soot framework's global singletons to configure Options, build a call graph, and map
 * source-level method descriptions onto SootMethod objects. sootInit and excludeJDKLibrary set
 * options that the Scene reads when constructCallGraph calls loadNecessaryClasses, so they need to
 * run before it. Suspicious methods are resolved by comparing names, return types and parameter
 * types through isSameType, which reconciles Soot's fully qualified type strings with types
 * written in source. Test methods are resolved by class and method name through the superclass
 * chain. All state lives in Soot's Options, Scene and PackManager instances, so every call acts on
 * one shared analysis.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.options.Options;

public class SootInitUtils {
    /**
     * Whole-program mode with phantom references lets analysis continue when referenced classes
     * are missing from classRootPath. Prepending the JVM's own class path lets library classes
     * resolve, and output format none means no files are written.
     */
    public static void sootInit(String classRootPath) {
        Options.v().set_prepend_classpath(true);
        Options.v().set_whole_program(true);
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_output_format(Options.output_format_none);
        Options.v().set_soot_classpath(classRootPath);
        Options.v().setPhaseOption("cg.method", "cha");
    }

    /**
     * Classes matching these package patterns are excluded, and with no_bodies_for_excluded they
     * get no method bodies. This keeps the analysis from descending into the JDK and these
     * libraries.
     */
    public static void excludeJDKLibrary() {
        List<String> excludeList = new ArrayList<String>();
        excludeList.add("java.*");
        excludeList.add("javax.*");
        excludeList.add("sun.*");
        excludeList.add("sunw.*");
        excludeList.add("android.*");
        excludeList.add("com.sun.*");
        excludeList.add("com.ibm.*");
        excludeList.add("com.apple.*");
        excludeList.add("apple.awt.*");
        excludeList.add("org.eclipse.*");
        excludeList.add("soot.*");
        Options.v().set_exclude(excludeList);
        Options.v().set_no_bodies_for_excluded(true);
    }

    /**
     * Resolves a method by name alone, ignoring parameters, first in the named class and then up
     * its superclass chain, so an inherited test method is found in the class that declares it. A
     * bracketed suffix is cut first, so "binarySearch[generateInput]" is looked up as
     * "binarySearch".
     */
    public static SootMethod getSootMethodByClassAndName(String className, String method) {
        SootClass sClass = Scene.v().loadClassAndSupport(className);

        // 处理怪形式的测试，如binarySearch[generateInput]
        if(method.contains("["))
            method = method.substring(0, method.indexOf("["));

        // 首先检查当前类是否有这个方法
        if (sClass.getMethodByNameUnsafe(method) != null)
            return sClass.getMethodByName(method);
        // 递归地向上检查父类，直到找到方法或没有父类为止
        sClass = sClass.getSuperclass();
        // getMethodByNameUnsafe returns null when the name is absent, so it is checked before
        // calling getMethodByName. The walk ends when the superclass is null.
        while (sClass != null) {
            if (sClass.getMethodByNameUnsafe(method) != null)
                return sClass.getMethodByName(method);
            sClass = sClass.getSuperclass();
        }

        return null;
    }

    /**
     * Entry points are set after loadNecessaryClasses and before runPacks, which runs the enabled
     * phases, including call-graph construction in whole-program mode. Only the time spent in
     * runPacks is printed.
     */
    public static void constructCallGraph(List<SootMethod> entryMethods) {
        Scene.v().loadNecessaryClasses();
        Scene.v().setEntryPoints(entryMethods);
        long startTime = System.currentTimeMillis();
        PackManager.v().runPacks();
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        System.out.println("Run package time：" + elapsedTime + " ms");
    }

    // 正常参数类型的比较及特殊的类型比较
    public static boolean isSameType(String sootType, String methodType){
        // 如果是正常参数类
        if(sootType.equals(methodType))
            return true;
        // Soot prints fully qualified names while source types are often simple, so
        // "java.lang.String" ends with "String". The checks below are tried in order, and the
        // first one that matches wins.
        if(sootType.endsWith(methodType))
            return true;
        // List<String>
        if(methodType.contains("<")){
            // Cuts from the first '<' to the last '>', so "Map<String, List<Integer>>" loses the
            // whole "<String, List<Integer>>" and becomes "Map", since Soot type strings carry no
            // generics.
            String substring = methodType.substring(methodType.indexOf("<"), methodType.lastIndexOf(">") + 1);
            methodType = methodType.replace(substring, "");
            if(sootType.endsWith(methodType))
                return true;
        }
        // caller$1
        if(sootType.contains("$") && methodType.contains(".")) {
            // Nested types are written with dots in source but with '$' in Soot, so "Outer.Inner"
            // becomes "Outer$Inner" to match "pkg.Outer$Inner".
            if(sootType.endsWith(methodType.replace(".", "$"))){
                return true;
            }
        }
        // M -> java.util.Map
        if(sootType.replace("java.util.Map", "M").equals(methodType))
            return true;
        // T -> java.lang.Object
        if(sootType.replace("java.lang.Object", "T").equals(methodType))
            return true;
        // T -> JavaType
        if(sootType.replace("com.fasterxml.jackson.databind.JavaType", "T").equals(methodType))
            return true;
        // T -> Object...
        if(sootType.replace("java.lang.Object", "T").equals(methodType.replace("...", "[]")))
            return true;
        // Varargs appear as arrays in Soot, so "String..." becomes "String[]" to match
        // "java.lang.String[]".
        if(sootType.endsWith(methodType.replace("...", "[]")))
            return true;
        // Function -> FUNC
        if(sootType.endsWith(methodType.replace("FUNC", "Function")))
            return true;
        // Reached only when none of the suffix, generic, nested-type, placeholder-letter and
        // varargs rewrites match.
        return false;
    }

    /**
     * Scans the methods of sClass and returns the first whose name, return type and parameter
     * types all pass isSameType, or null if none does. Constructors match through Soot's "<init>"
     * name when mType is "constructor".
     */
    public static SootMethod getSootMethodFromSM(SuspiciousMethod sMethod, SootClass sClass){
        // Used only for the '$' test below. With an empty package it starts with a dot, which does
        // not affect that test.
        String totalClassName = sMethod.packageName + "." + sMethod.className;
        for(SootMethod sm : sClass.getMethods()){
            // 首先比较方法名和返回值
            if (!sm.getName().equals(sMethod.methodName) && !(Objects.equals(sm.getName(), "<init>") && Objects.equals(sMethod.mType, "constructor")))
                continue;

            if (!isSameType(sm.getReturnType().toString(), sMethod.returnType))
                continue;

            // 比较参数列表，如果参数个数有一个不同，就确定是不同的，否则需要具体比较参数类型
            if (sm.getParameterCount() == sMethod.arguments.size()) {
                boolean flag = true;
                for (int i = 0; i < sm.getParameterCount(); i++) {
                    if(!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i))) {
                        flag = false;
                        break;
                    }
                }
                // 如果每个参数都比较相同，则该SootMethod就是初始库的方法
                if(flag)
                    return sm;
            }
            // 因为调用者也会被记作参数,所以如果不一致，也可能是因为内部类
            else if (totalClassName.contains("$") && sm.getParameterCount() - 1 == sMethod.arguments.size()){
                // For a class name containing '$', the Soot method may take one extra leading
                // parameter. Comparison therefore starts at index 1 against argument i - 1, so
                // Soot parameters (Outer, int) match source arguments [int].
                boolean flag = true;
                for (int i = 1; i < sm.getParameterCount(); i++){
                    if(!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i - 1))){
                        flag = false;
                        break;
                    }
                }
                // 如果每个参数都比较相同，则该SootMethod就是初始库的方法
                if(flag)
                    return sm;
            }
        }
        return null;
    }

    // 根据可疑方法查找对应的SootMethod
    public static SootMethod getSootMethodFromSM(SuspiciousMethod sMethod){
        // An empty package yields the bare class name, so classes in the default package load
        // correctly.
        String totalClassName = sMethod.packageName.isEmpty() ? sMethod.className : sMethod.packageName + "." + sMethod.className;
        SootClass sClass = Scene.v().loadClassAndSupport(totalClassName);
        SootMethod firstMethod = getSootMethodFromSM(sMethod, sClass);
        if(firstMethod != null)
            return firstMethod;
        // 如果没找到，而且是字段方法就可能是在匿名类里
        if (sMethod.mType.equals("filedMethod")) {
            // 先设置为应用类
            sClass.setApplicationClass();
            // 加载类支持
            Scene.v().loadNecessaryClasses();
            // 从$1开始依次查找匿名类
            int i = 1;
            // Only mType "filedMethod" reaches this second search. One anonymous class name is
            // tried per field, counting $1, $2 and so on, so a class with three fields probes $1
            // to $3; the first anonymous class holding a match wins.
            for (SootField field : sClass.getFields()) {
                SootClass anonymousClass = Scene.v().loadClassAndSupport(totalClassName + "$" + i);

                if(anonymousClass != null) {
                    SootMethod secondMethod = getSootMethodFromSM(sMethod, anonymousClass);
                    if(secondMethod != null)
                        return secondMethod;
                }
                i++;
            }
        }
        // Every unresolved lookup ends here with a printed message and a null result.
        System.out.println("Failed to find initial method: " + sMethod.signatureName);
        return null;
    }

    /**
     * Suspicious methods that do not resolve are dropped, so the result can be shorter than the
     * input. The caller's map is filled keyed by Soot signature, and two inputs resolving to the
     * same signature leave the later one.
     */
    public static List<SootMethod> getSootMethodsFromSMs(List<SuspiciousMethod> suspiciousMethods, Map<String, SuspiciousMethod> signatureSuspiciousMethodMap){
        List<SootMethod> sootMethods = new ArrayList<>();
        for(SuspiciousMethod method : suspiciousMethods) {
            SootMethod currMethod = getSootMethodFromSM(method);
            if(currMethod != null) {
                sootMethods.add(currMethod);
                // 加入初始实例和错误程序方法的map
                signatureSuspiciousMethodMap.put(currMethod.getSignature(), method);
            }
        }
        return sootMethods;
    }

    //<com.fasterxml.jackson.core.JsonToken: com.fasterxml.jackson.core.JsonToken getCurrentToken()>
    public static List<SootMethod> getSootMethodsFromSubSignatures(String[] signatures){
        // Each entry must have the form <class: subsignature>. The class is the text between the
        // leading '<' and the first ':', and the subsignature is everything after the first space
        // up to the closing '>', so "<a.B: int f(int)>" gives class a.B and subsignature "int
        // f(int)".
        List<SootMethod> sootMethods = new ArrayList<>();
        for(String signature : signatures){
            SootClass sClass = Scene.v().loadClassAndSupport(signature.substring(1, signature.indexOf(":")));
            SootMethod sootMethod = sClass.getMethod(signature.substring(signature.indexOf(" ") + 1, signature.length() - 1));
            sootMethods.add(sootMethod);
        }
        return sootMethods;
    }

    //org.apache.commons.lang3.EnumUtilsTest::testDiscriminateFailure
    public static List<SootMethod> getTestSootMethodsFromTestNames(String[] testMethodNames,
                                                                   Map<SootMethod, String> sootTestMethodMap,
                                                                   Map<String, SootMethod> testMethodSootMap) {
        // Each name is split on "::" into class and method and resolved through
        // getSootMethodByClassAndName. The result is recorded in both caller-supplied maps, so
        // either form can be looked up from the other; a repeated name overwrites its earlier map
        // entries.
        List<SootMethod> sootTestMethods = new ArrayList<>();
        for (String testMethodName : testMethodNames) {
            String className = testMethodName.split("::")[0];
            String methodName = testMethodName.split("::")[1];
            SootMethod testMethod = getSootMethodByClassAndName(className, methodName);
            sootTestMethods.add(testMethod);
            // sootTestMethod -> testMethodName
            sootTestMethodMap.put(testMethod, testMethodName);
            // testMethodName -> sootTestMethod
            testMethodSootMap.put(testMethodName, testMethod);
        }
        return sootTestMethods;
    }
}
