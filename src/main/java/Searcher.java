/*
 * Finds methods or constructors in a source tree that resemble a given suspicious method, and
 * returns the printed text of the best-scoring ones. searchSimilarCodes first keeps only the .java
 * files under projectRoot that contain one of the method's keywords. It then parses each of those
 * files as its own thread-pool task through searchFileForSimilarMethods. Each candidate's score is
 * the mean of two parts: a global part from calculateGlobalSimilarity, which is 1.0 when compiled
 * classes under classRoot share a superclass and otherwise a weighted Jaccard over package
 * segments and camel-case class-name words, and a local Jaccard over code tokens. Candidates
 * scoring at least 0.6 are merged, sorted in descending order and cut to topN.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Searcher {
    // 相似度阈值
    private static final double SIMILARITY_THRESHOLD = 0.6;
    // 全局相似度中包名与类名的权重
    double mu1 = 0.5;
    /**
     * mu1 and mu2 weight the package and class-name Jaccard scores in the fallback global score,
     * so with both at 0.5 the result stays in [0,1]. For example, a package score of 0.5 and a
     * class score of 1/3 give 0.25 + 0.1667 = 0.4167.
     */
    double mu2 = 0.5;
    // 默认选择top-5个相似代码作为候选补丁代码
    int topN = 5;
    /**
     * Root of the source tree that filterFilesByKeywords walks for .java files.
     */
    Path projectRoot;
    /**
     * Directory of compiled classes, used as the URL class loader root when checking superclass
     * relations.
     */
    Path classRoot;


    /**
     * The paths are only converted here, not checked. A projectRoot that does not exist shows up
     * later as an empty search result.
     */
    public Searcher(String projectRoot, String classRoot) {
        this.projectRoot = Paths.get(projectRoot);
        this.classRoot = Paths.get(classRoot);
    }

    /**
     * 输入一个可疑方法和需要跳过的文件列表，在工程中搜索与其相似的方法，按相似度降序输出前topN个
     *
     * @param suspiciousMethod
     * @return 相似代码列表
     */
    public List<String> searchSimilarCodes(SuspiciousMethod suspiciousMethod, List<String> suspiciousFiles) throws ExecutionException, InterruptedException {
        // 根据关键字过滤文件
        List<Path> filteredFiles = filterFilesByKeywords(projectRoot, suspiciousMethod.keywords, suspiciousFiles);
        // 获取可用处理器的数量，并创建一个固定大小的线程池
        int numCores = Runtime.getRuntime().availableProcessors();
        // A new pool is created for each call, sized to the processor count. Each filtered file
        // becomes one task, and the pool is shut down in the finally below even when a task fails.
        ExecutorService executor = Executors.newFixedThreadPool(numCores);

        // 用于存储每个线程的结果
        List<Future<Map<String, Double>>> futures = new ArrayList<>();

        // 用于存储所有相似方法及其相似度
        List<Map.Entry<String, Double>> methodSimilarityList = new ArrayList<>();
        // 为每个文件分配一个线程处理
        for (Path path : filteredFiles) {
            // 提交任务并保存 Future 以便后续获取结果
            futures.add(executor.submit(() -> searchFileForSimilarMethods(path, suspiciousMethod)));
        }

        // 从所有线程收集结果
        try {
            // Futures are read in submission order, and get() blocks until that file is done. An
            // exception thrown inside a task surfaces here as ExecutionException and aborts the
            // whole search, while the finally still shuts the pool down without interrupting tasks
            // that are still running.
            for (Future<Map<String, Double>> future : futures) {
                // 获取结果
                methodSimilarityList.addAll(future.get().entrySet());
            }
        } finally {
            // 关闭线程池
            executor.shutdown();
        }

        // 按相似度降序排序
        methodSimilarityList.sort((entry1, entry2) -> Double.compare(entry2.getValue(), entry1.getValue()));

        // 确定候选patch的数量
        List<String> topMethods = new ArrayList<>();
        // List.sort is stable, so equal scores keep file submission order. When there are fewer
        // than topN matches, all of them are returned, and no matches gives an empty list. The
        // same method text found in two files appears as two separate entries.
        for (int i = 0; i < Math.min(topN, methodSimilarityList.size()); i++) {
            topMethods.add(methodSimilarityList.get(i).getKey());
        }

        // 返回前topN个相似度最高的方法
        return topMethods;
    }

    /**
     * Parses one file with a fresh JavaParser and returns a map from printed declaration text to
     * combined score. A file that does not parse, or that raises an IOException while being read,
     * yields an empty map rather than an error. The value of mType decides what is examined:
     * exactly "method" selects methods, and any other value selects constructors.
     */
    private Map<String, Double> searchFileForSimilarMethods(Path path, SuspiciousMethod suspiciousMethod) {
        Map<String, Double> methodSimilarityMap = new HashMap<>();
        try {
            JavaParser parser = new JavaParser();
            ParseResult<CompilationUnit> cu = parser.parse(path);
            Optional<CompilationUnit> optionalCompilationUnit = cu.getResult();
            if (optionalCompilationUnit.isPresent()) {
                CompilationUnit compilationUnit = optionalCompilationUnit.get();
                // 当前文件的包名，用于计算全局相似度
                String curPackageName = "";
                // Without a package declaration the package stays empty, which splits into a
                // single empty segment in the fallback package comparison.
                if(compilationUnit.getPackageDeclaration().isPresent())
                {
                    // 使用packageDeclaration来获取包名，使用getName()获取包名的字符串表示
                    curPackageName = String.valueOf(compilationUnit.getPackageDeclaration().get().getName());
                }
                // Copied into an effectively final variable so the lambdas below can capture it.
                String finalCurPackageName = curPackageName;
                // 如果是普通方法
                if(suspiciousMethod.mType.equals("method")){

                    // 遍历所有类和接口
                    compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
                        // 根据全局相似程度-package名和class名相似程度，判断两个代码是否有关
                        double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalCurPackageName);
                        // 获取类或接口中的所有方法声明
                        c.findAll(MethodDeclaration.class).forEach(m -> {
                            // 获取方法签名信息
                            String returnType = m.getTypeAsString();
                            // Parameter types are kept as written in source, with "..." appended
                            // for varargs, so String... args gives "String...". The list must
                            // equal suspiciousMethod.arguments element by element and in order for
                            // the signature test to pass.
                            ArrayList<String> parameters = new ArrayList<>();
                            m.getParameters().forEach(param -> parameters.add(param.getType().asString() + (param.isVarArgs() ? "..." : "")));
                            // 获取方法的代码token list
                            List<String> codeTokenList = new ArrayList<>();
                            // Token texts of the whole declaration. calculateSimilarity turns them
                            // into sets, so neither order nor repetition affects the score.
                            m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));

                            // 根据返回值、参数类型或方法名判断两个代码是否有关
                            if ((returnType.equals(suspiciousMethod.returnType) && parameters.equals(suspiciousMethod.arguments))
                                    || Objects.equals(suspiciousMethod.methodName, m.getNameAsString())) {
                                // Local Similarity：token集合之间的Jaccard相似度
                                double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                // 如果相似度超过阈值，将方法放入相似方法列表
                                if ((globalSimilarity + localSimilarity) / 2 >= SIMILARITY_THRESHOLD) {
                                    // 清理掉注释和注解便于比较
                                    m.getAnnotations().clear();
                                    // Annotations and comments are stripped before printing so
                                    // that the returned key, which is the declaration's printed
                                    // text, holds only code. The parsed tree belongs to this call,
                                    // so these edits never reach the file on disk.
                                    if(m.getComment().isPresent())
                                        m.getComment().get().remove();
                                    m.getAllContainedComments().forEach(Comment::remove);
                                    // A match needs (global + local) / 2 >= 0.6. For example, a
                                    // global score of 0.4167 needs local >= 0.7833, while related
                                    // classes (global 1.0) need only local >= 0.2. findAll also
                                    // reaches the methods of nested classes from their enclosing
                                    // class, so a method can be visited twice, and a later put
                                    // with the same printed text replaces the earlier score.
                                    methodSimilarityMap.put(String.valueOf(m), (globalSimilarity + localSimilarity) / 2);
                                }
                            }
                        });
                    });
                }
                // 否则按构造方法处理,只比较参数类型
                else{
                    // 遍历所有类和接口
                    compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
                        // Constructors reuse the class-level global score. Unlike methods, the
                        // candidate test checks only the parameter type list, not a name or a
                        // return type.
                        double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalCurPackageName);
                        // 获取类或接口中的所有构造方法声明
                        c.findAll(ConstructorDeclaration.class).forEach(m -> {
                            // 获取方法签名信息
                            ArrayList<String> parameters = new ArrayList<>();
                            m.getParameters().forEach(param -> parameters.add(param.getType().asString() + (param.isVarArgs() ? "..." : "")));
                            // 获取方法的代码token list
                            List<String> codeTokenList = new ArrayList<>();
                            m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                            // 根据参数类型
                            if (parameters.equals(suspiciousMethod.arguments)) {
                                // Uses the same token-set Jaccard and the same 0.6 threshold as
                                // the method branch.
                                double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                // 如果相似度超过阈值，将方法放入相似方法列表
                                if((globalSimilarity + localSimilarity) / 2 >= SIMILARITY_THRESHOLD){
                                    // 清理掉注释和注解便于比较
                                    m.getAnnotations().clear();
                                    if(m.getComment().isPresent())
                                        m.getComment().get().remove();
                                    m.getAllContainedComments().forEach(Comment::remove);
                                    // Stored under the printed constructor text after annotations
                                    // and comments are stripped, as with methods.
                                    methodSimilarityMap.put(String.valueOf(m), (globalSimilarity + localSimilarity) / 2);
                                }

                            }
                        });
                    });
                }
            }

        } catch (IOException e) {
            // Read failures are only printed. The map returned for that file is empty, so one
            // unreadable file does not stop the search.
            e.printStackTrace();
        }
        return methodSimilarityMap;
    }

    /**
     * Walks parent nodes upward and returns the nearest enclosing class or interface declaration,
     * skipping intermediate nodes such as methods. A top-level type returns empty. Only one level
     * is returned, so for A.B.C the result for C is B.
     */
    public static Optional<ClassOrInterfaceDeclaration> findOuterClass(ClassOrInterfaceDeclaration innerClass) {
        Node parentNode = innerClass.getParentNode().orElse(null);
        while (parentNode != null) {
            if (parentNode instanceof ClassOrInterfaceDeclaration) {
                return Optional.of((ClassOrInterfaceDeclaration) parentNode);
            }
            parentNode = parentNode.getParentNode().orElse(null);
        }
        return Optional.empty();
    }

    /**
     * Returns 1.0 when the compiled class and the suspicious method's class share a superclass
     * other than Object; otherwise it returns mu1 * package Jaccard + mu2 * class-name Jaccard.
     * When a class cannot be loaded, loadClassFromFile returns null and the resulting
     * NullPointerException in getAllSuperClasses is caught, so control falls through to the
     * name-based score. That score uses the simple identifier, not the $ form.
     */
    private double calculateGlobalSimilarity(ClassOrInterfaceDeclaration c, SuspiciousMethod suspiciousMethod, String curPackageName) {
        Optional<ClassOrInterfaceDeclaration> outerClass = findOuterClass(c);
        String curClassName = c.getName().getIdentifier();

        try {
            // Nested types are loaded by binary name, such as Outer$Inner, because that is how the
            // compiled class is named.
            if(outerClass.isPresent()) {
                curClassName = outerClass.get().getNameAsString() + "$" + c.getName().getIdentifier();
            }
            // 加载类并检查类的关系
            Class<?> curClass = loadClassFromFile(curPackageName, curClassName);
            Class<?> targetClass = loadClassFromFile(suspiciousMethod.packageName, suspiciousMethod.className);
            if (areClassesRelated(curClass, targetClass))
                return 1.0;
        } catch (IOException | NullPointerException | NoClassDefFoundError e) {
        }
        // mu1*Similarity(Spkg(m1),Spkg(m2))+mu2 * Similarity(Scls(m1),Scls(m2))
        return mu1  * calculateSimilarity(Arrays.asList(curPackageName.split("\\.")), Arrays.asList(suspiciousMethod.packageName.split("\\.")))
                + mu2 * calculateSimilarity(splitCamelCase(c.getName().getIdentifier()), splitCamelCase(suspiciousMethod.className));
    }

    // CamelCase切分类名
    public static List<String> splitCamelCase(String input) {
        // Splits before each uppercase letter after the first character. For example,
        // "StringUtils" gives [String, Utils] and "parseHTTP" gives [parse, H, T, T, P]. Null or
        // empty input gives an empty list.
        List<String> words = new ArrayList<>();
        // 检查输入是否为空
        if (input == null || input.isEmpty()) {
            return words;
        }

        int start = 0;
        for (int i = 1; i < input.length(); i++) {
            if (Character.isUpperCase(input.charAt(i))) {
                words.add(input.substring(start, i));
                start = i;
            }
        }
        // The final word is added after the loop, so input with no inner capitals comes back as a
        // single word.
        words.add(input.substring(start));

        return words;
    }

    // 从classRoot加载指定包名和类名的class，找不到时返回null
    private Class<?> loadClassFromFile(String curPackageName, String identifier) throws IOException {
        // 获取class根目录的URL
        URL classUrl = classRoot.toUri().toURL();

        // 使用URLClassLoader加载类
        try (URLClassLoader classLoader = new URLClassLoader(new URL[]{classUrl})) {
            // Classes in the default package are loaded by their bare name.
            String className = curPackageName.isEmpty() ? identifier : curPackageName + "." + identifier;
            // A new loader is opened for each lookup and closed by try-with-resources. Its parent
            // is the system class loader, so classes on the application class path also resolve.
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Two classes count as related when their superclass chains share a name, leaving out the
     * classes themselves and Object. For example, A extends Base and B extends A gives {Base} and
     * {A, Base}, which overlap; if A extends Object directly, the sets {} and {A} do not.
     */
    public static boolean areClassesRelated(Class<?> class1, Class<?> class2) {
        // 获取两个类的所有super class
        Set<String> class1Ancestors = getAllSuperClasses(class1);
        Set<String> class2Ancestors = getAllSuperClasses(class2);


        // 检查是否有共同的super class
        class1Ancestors.retainAll(class2Ancestors);
        // retainAll mutates class1Ancestors, which is a fresh set built for this call.
        return !class1Ancestors.isEmpty();
    }

    private static Set<String> getAllSuperClasses(Class<?> clazz) {
        Set<String> superClasses = new HashSet<>();
        Class<?> currentClass = clazz.getSuperclass();
        // Object is left out, since otherwise every pair of classes would share it and always
        // count as related. Interfaces are not followed.
        while (currentClass != null && currentClass != Object.class) {
            superClasses.add(currentClass.getName());
            currentClass = currentClass.getSuperclass();
        }
        return superClasses;
    }

    // 相似性计算：Jaccard Coefficient
    private static double calculateSimilarity(List<String> s1, List<String> s2) {
        // Jaccard coefficient over distinct elements, |intersection| / |union|. For example, [org,
        // foo, bar] and [org, foo, baz] give 2 / 4 = 0.5. Duplicates in either list count once.
        Set<String> set1 = new HashSet<>(s1);
        Set<String> set2 = new HashSet<>(s2);

        // 计算交集
        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);

        // 计算并集
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        return ((double) intersection.size()) / union.size();
    }

    // 根据关键字过滤文件
    private static List<Path> filterFilesByKeywords(Path root, Set<String> keywords, List<String> skipFiles) {
        // Keeps a .java file when its text contains any keyword as a plain substring. Matching is
        // purely textual, so a keyword inside a comment or a longer identifier also counts. An
        // empty keyword set keeps no file.
        List<Path> filteredFiles = new ArrayList<>();
        try {
            // Walks the whole tree recursively in the calling thread before any parsing starts.
            // skipFiles entries are compared with path.toString() exactly, so they must be written
            // the way paths under root print.
            Files.walk(root)
                    .filter(Files::isRegularFile) // 确保是常规文件
                    .filter(path -> path.toString().endsWith(".java")) // 确保是Java文件
                    .filter(path -> !skipFiles.contains(path.toString())) // 跳过特定文件
                    .forEach(path -> {
                        // File bytes are decoded with the platform default charset. A file that
                        // cannot be read is reported and skipped.
                        try {
                            // 读取文件内容
                            String content = new String(Files.readAllBytes(path));
                            // 检查是否包含可疑方法的任一关键字
                            for (String keyword : keywords)
                                if (content.contains(keyword)) {
                                    // 包含关键字，添加到列表中
                                    filteredFiles.add(path);
                                    // Stops at the first matching keyword, so each file is added
                                    // at most once.
                                    break;
                                }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            // If the root itself cannot be opened, the list returned is empty and the search
            // yields no candidates.
            return filteredFiles;
        }
        return filteredFiles;
    }
}
