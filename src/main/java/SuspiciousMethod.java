/*
 * Parses one Java source file with JavaParser and finds a method or constructor by name, or, when
 * a line is given, the one whose line span contains it. It then records that member's line span,
 * source text, class name with outer-class prefixes, return type, parameter types, token texts and
 * identifier keywords in public fields. The constructor searches in four passes: class methods
 * (through initMethodInfo, which also reaches methods nested below non-type members), class
 * constructors, enum methods, then enum constructors. The shared isFind flag stops each later
 * pass's inner loops once a match exists. Fault lines and similar snippets are set afterwards
 * through setters, and toString renders everything as a JSON-shaped record.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class SuspiciousMethod {

	/**
	 * Both bounds stay -1 when no member matches or the file yields no parse result.
	 */
	public int lineBegin = -1;
	public int lineEnd = -1;
	/**
	 * Collects the matched member's name, its return type, its parameter types, local variable
	 * names and referenced names; the set drops duplicates.
	 */
	Set<String> keywords = new HashSet<>();
	public String fileCode = "";
	public String className ="";
	public String packageName ="";
	public String filePath;
	public String methodName;
	public String mType = "";
	public String returnType = "";
	public String signatureName = "";
	public List<String> arguments = new ArrayList<>();
	/**
	 * Set only through setSimilarCodes; toString passes it to getListCodes.
	 */
	public List<String> similarCodes;
	public List<String> suspiciousLineCodes = new ArrayList<>();
	public List<Integer> suspiciousLines = new ArrayList<>();
	public String  sourcePath = "";
	/**
	 * Created in the constructor before any search, so the search code can append the text of each
	 * token in the matched declaration's token range, in source order.
	 */
	public List<String> codeTokenList;

	public void setSourcePath(String sourcePath){
		this.sourcePath = sourcePath;
	}

	public List<Integer> getSuspiciousLines() {
		return suspiciousLines;
	}

	public List<String> getSuspiciousLineCodes() {
		return suspiciousLineCodes;
	}

	public void setSimilarCodes(List<String> similarCodes) {
		this.similarCodes = similarCodes;
	}

	public void setSuspiciousLines(List<Integer> suspiciousLines){
		this.suspiciousLines=suspiciousLines;
	}
	public void setSuspiciousLineCodes(List<String> suspiciousLineCodes) {
		this.suspiciousLineCodes = suspiciousLineCodes;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}


	/**
	 * Builds a bracketed, single-quoted list. For example, ["a'b", "c\nd"] becomes
	 * ['airnlgkjidlb','cd']: newlines are dropped and quotes replaced by the marker.
	 */
	public static String getListCodes(List<String> codes){
		StringBuilder listCodesString = new StringBuilder("[");
		for(String similarCode:codes){
			listCodesString.append("'");
			String s = similarCode.replace("\n", "");
			// single quotes are swapped for a marker so the quoted list stays intact
			listCodesString.append(s.replace("'", "irnlgkjidl"));
			listCodesString.append("'");
			listCodesString.append(",");
		}
		// Removes the separator after the last item; an empty list has no comma, so the result is
		// "[]".
		if(listCodesString.lastIndexOf(",")!=-1){
			listCodesString.deleteCharAt(listCodesString.lastIndexOf(","));
		}

		listCodesString.append("]");
		return listCodesString.toString();
	}

	@Override
	public String toString() {
		// Writes sourcePath, not filePath, as file_path, so setSourcePath decides that value;
		// fault_lines uses List.toString, giving for example [12, 15].
		return "{\"file_path\":\"" + sourcePath + "\", \"fault_method\":\"" + methodName
				+ "\", \"line_begin\":" + lineBegin + ", \"line_end\":" + lineEnd + ", \"fault_lines\":" + suspiciousLines.toString() +
				", \"fault_line_codes\":" + getListCodes(suspiciousLineCodes) +
				", \"similar_methods\":" + getListCodes(similarCodes)+ "}";

	}


	public void setFilePath(String filePath){
		this.filePath = filePath;
	}

	/**
	 * Returns true when node, or a descendant reached through non-type nodes, is a method named
	 * methodName whose span covers inLine (any span when inLine is -1). It fills the fields on a
	 * match; c is the class whose direct child started the search and supplies the class name.
	 */
	private boolean initMethodInfo(ClassOrInterfaceDeclaration c,Node node,String methodName,int inLine){
		boolean isFind = false;
		if (node instanceof MethodDeclaration) {
			MethodDeclaration m = (MethodDeclaration) node;
			if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
				if (inLine == -1) {
					isFind = true;
				} else {
					if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
						isFind = true;
					}
				}
				if (isFind) {
					mType = "method";
					lineBegin = m.getBegin().get().line;
					lineEnd = m.getEnd().get().line;
					fileCode = m.toString();
					keywords.add(m.getNameAsString());
					// The name gets at most two outer-class prefixes: class C inside B inside A
					// inside Z yields A$B$C.
					Optional<ClassOrInterfaceDeclaration> outerClass = findOuterClass(c);
					className = c.getName().getIdentifier();
					outerClass.ifPresent(classOrInterfaceDeclaration -> className =
							classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
					if(outerClass.isPresent()){
						Optional<ClassOrInterfaceDeclaration> oouterClass = findOuterClass(outerClass.get());
						oouterClass.ifPresent(classOrInterfaceDeclaration -> className =
								classOrInterfaceDeclaration.getNameAsString() + "$" + className);

					}
					keywords.add(m.getType().asString());
					returnType = m.getType().asString();
					// NodeList.toString joins the parameters in brackets, so class A$B, return
					// type int and method f(int x, String y) give "A$B int f[int x, String y]".
					signatureName = className+" "+returnType+" "+methodName+m.getParameters().toString();

					NodeList<Parameter> parameters = m.getParameters();
					for(Parameter parameter:parameters){
						keywords.add(parameter.getType().asString());
						String parameterType = parameter.getType().asString();
						// A varargs parameter's type is its element type, so "..." is added back:
						// String... args is recorded as "String...".
						if(parameter.toString().contains("...")){
							parameterType+="...";
						}
						arguments.add(parameterType);
					}

					m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));

					// Methods without a body, such as abstract ones, add no local or referenced
					// names.
					m.getBody().ifPresent(body -> {
						body.findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
						body.findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
					});
				}
			}
		} else if (!(node instanceof TypeDeclaration)) {
			// a method nested somewhere below this node, e.g. inside a field initializer; member
			// types are left to their own turn in the constructor's loops
			for (Node child : node.getChildNodes()) {
				// Overwrites the "method" set by the recursive call, marking a match found below a
				// member rather than directly in the class; break keeps the first match.
				if(initMethodInfo(c,child,methodName,inLine)) {
					mType = "filedMethod";
					isFind = true;
					break;
				}
			}
		}
		return isFind;
	}
	/**
	 * parse(File) throws FileNotFoundException for a missing file; if parsing yields no result,
	 * every field keeps its default.
	 */
	public SuspiciousMethod(String filePath,String methodName,int inLine)	throws FileNotFoundException{
		this.filePath=filePath;
		JavaParser parser = new JavaParser();
		ParseResult<CompilationUnit> cu =  parser.parse(new File(filePath));

		Optional<CompilationUnit> optionalCompilationUnit = cu.getResult();
		codeTokenList = new ArrayList<String>();
		this.methodName = methodName;
		if(optionalCompilationUnit.isPresent()){
			CompilationUnit compilationUnit = optionalCompilationUnit.get();
			packageName = "";
			if(compilationUnit.getPackageDeclaration().isPresent()){
				// The Name renders as dotted text, for example "com.example.util".
				packageName = compilationUnit.getPackageDeclaration().get().getName()+"";
			}
			boolean isFind = false;
			// findAll walks every class, including nested and local ones, in document order; the
			// first matching member wins, because later inner loops test isFind before running.
			for (ClassOrInterfaceDeclaration c : compilationUnit.findAll(ClassOrInterfaceDeclaration.class)) {
				for (int i = 0; i < c.getChildNodes().size() && !isFind; i++) {
					isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
				}
			}
			// Constructors are searched only when no method matched.
			if(!isFind){
				for (ClassOrInterfaceDeclaration c : compilationUnit.findAll(ClassOrInterfaceDeclaration.class)) {
					for (int i = 0; i < c.getChildNodes().size() && !isFind; i++) {
						// Only constructors that are direct children of the class are checked.
						if (c.getChildNodes().get(i) instanceof ConstructorDeclaration) {
							ConstructorDeclaration m = (ConstructorDeclaration) c.getChildNodes().get(i);
							if (m.getName().getIdentifier().equals(methodName)&&m.getBegin().isPresent()) {
								if (inLine == -1) {
									isFind = true;
								} else {
									if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
										isFind = true;
									}
								}
								if (isFind) {
									mType = "constructor";
									lineBegin = m.getBegin().get().line;
									lineEnd = m.getEnd().get().line;
									fileCode = m.toString();
									keywords.add(m.getNameAsString());
									Optional<ClassOrInterfaceDeclaration> outerClass = findOuterClass(c);
									className = c.getName().getIdentifier();
									outerClass.ifPresent(classOrInterfaceDeclaration -> className =
											classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
									if(outerClass.isPresent()){
										Optional<ClassOrInterfaceDeclaration> oouterClass = findOuterClass(outerClass.get());
										oouterClass.ifPresent(classOrInterfaceDeclaration -> className =
												classOrInterfaceDeclaration.getNameAsString() + "$" + className);

									}
									// Built before returnType is set below, so it uses the field's
									// current value, "" on a fresh object: for example "A$B
									// Foo[int x]" with two spaces.
									signatureName = className+" "+returnType+" "+methodName+m.getParameters().toString();
									returnType = "void";
									// Resets className to the one-prefix form Outer$Inner,
									// dropping any second prefix that signatureName already
									// includes.
									outerClass.ifPresent(classOrInterfaceDeclaration -> className =
											classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
									NodeList<Parameter> parameters = m.getParameters();
									for(Parameter parameter:parameters){
										keywords.add(parameter.getType().asString());
										String parameterType = parameter.getType().asString();
										if(parameter.toString().contains("...")){
											parameterType+="...";
										}
										arguments.add(parameterType);
									}


									m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
									// A constructor body is always a block, so no Optional check
									// is needed here.
									m.getBody().findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
									m.getBody().findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
								}
							}
						}
					}
				}
			}
			// The enum passes run even after a class match, but the inner loop condition stops
			// iteration as soon as isFind is true.
			for (EnumDeclaration c : compilationUnit.findAll(EnumDeclaration.class)) {
				for (int i = 0; i < c.getChildNodes().size() && !isFind; i++) {
					if (c.getChildNodes().get(i) instanceof  MethodDeclaration) {
						MethodDeclaration m = (MethodDeclaration) c.getChildNodes().get(i);
						if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
							if (inLine == -1) {
								isFind = true;
							} else {
								if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
									isFind = true;
								}
							}
							if (isFind) {
								mType = "method";
								lineBegin = m.getBegin().get().line;
								lineEnd = m.getEnd().get().line;
								fileCode = m.toString();
								keywords.add(m.getNameAsString());
								// The EnumDeclaration overload is used, and it looks only for
								// class or interface ancestors, so an enum nested in another enum
								// gets no prefix from it.
								Optional<ClassOrInterfaceDeclaration> outerClass = findOuterClass(c);
								className = c.getName().getIdentifier();
								outerClass.ifPresent(classOrInterfaceDeclaration -> className =
										classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
								if(outerClass.isPresent()){
									Optional<ClassOrInterfaceDeclaration> oouterClass = findOuterClass(outerClass.get());
									oouterClass.ifPresent(classOrInterfaceDeclaration -> className =
											classOrInterfaceDeclaration.getNameAsString() + "$" + className);

								}
								keywords.add(m.getType().asString());
								returnType = m.getType().asString();
								signatureName = className+" "+returnType+" "+methodName+m.getParameters().toString();
								NodeList<Parameter> parameters = m.getParameters();
								// Here tokens are collected before the parameter loop; the order
								// does not matter because each step fills a separate list.
								m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
								for(Parameter parameter:parameters){
									keywords.add(parameter.getType().asString());
									String parameterType = parameter.getType().asString();
									if(parameter.toString().contains("...")){
										parameterType+="...";
									}
									arguments.add(parameterType);
								}

								m.getBody().ifPresent(body -> {
									body.findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
									body.findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
								});

							}
						}
					}
				}
			}
			for (EnumDeclaration c : compilationUnit.findAll(EnumDeclaration.class)) {
				for (int i = 0; i < c.getChildNodes().size() && !isFind; i++) {
					if (c.getChildNodes().get(i) instanceof ConstructorDeclaration) {
						ConstructorDeclaration m = (ConstructorDeclaration) c.getChildNodes().get(i);
						if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
							if (inLine == -1) {
								isFind = true;
							} else {
								if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
									isFind = true;
								}
							}
							if (isFind) {
								mType = "constructor";
								lineBegin = m.getBegin().get().line;
								lineEnd = m.getEnd().get().line;
								fileCode = m.toString();
								keywords.add(m.getNameAsString());
								Optional<ClassOrInterfaceDeclaration> outerClass = findOuterClass(c);
								className = c.getName().getIdentifier();
								outerClass.ifPresent(classOrInterfaceDeclaration -> className =
										classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
								if(outerClass.isPresent()){
									Optional<ClassOrInterfaceDeclaration> oouterClass = findOuterClass(outerClass.get());
									oouterClass.ifPresent(classOrInterfaceDeclaration -> className =
											classOrInterfaceDeclaration.getNameAsString() + "$" + className);

								}
								// As in the class constructor pass, this uses returnType before it
								// is set to "void".
								signatureName = className+" "+returnType+" "+methodName+m.getParameters().toString();
								returnType = "void";
								outerClass.ifPresent(classOrInterfaceDeclaration -> className =
										classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
								NodeList<Parameter> parameters = m.getParameters();
								m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
								for(Parameter parameter:parameters){
									keywords.add(parameter.getType().asString());
									String parameterType = parameter.getType().asString();
									if(parameter.toString().contains("...")){
										parameterType+="...";
									}
									arguments.add(parameterType);
								}


								// Adds local variable names and referenced names from the
								// constructor body to keywords.
								m.getBody().findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
								m.getBody().findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));

							}
						}
					}
				}
			}

		}


	}

	/**
	 * Walks up the parent chain to the nearest class or interface ancestor, skipping other nodes
	 * such as method bodies, enums and the compilation unit; returns empty for a top-level class.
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
	 * Same walk as the class overload: for an enum inside class A, even through a method body, it
	 * returns A.
	 */
	public static Optional<ClassOrInterfaceDeclaration> findOuterClass(EnumDeclaration innerClass) {
		Node parentNode = innerClass.getParentNode().orElse(null);
		while (parentNode != null) {
			if (parentNode instanceof ClassOrInterfaceDeclaration) {
				return Optional.of((ClassOrInterfaceDeclaration) parentNode);
			}
			parentNode = parentNode.getParentNode().orElse(null);
		}
		return Optional.empty();
	}
}
