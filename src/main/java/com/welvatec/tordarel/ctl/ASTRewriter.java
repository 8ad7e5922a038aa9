package com.welvatec.tordarel.ctl;

import com.welvatec.tordarel.java.CannotBuildASTException;
import com.welvatec.tordarel.java.Java;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aldetec.ctl.ASTnode.CLVFAddNode;
import org.aldetec.ctl.ASTnode.CLVFAnd;
import org.aldetec.ctl.ASTnode.CLVFArguments;
import org.aldetec.ctl.ASTnode.CLVFArrayAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFAssignment;
import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFBreakStatement;
import org.aldetec.ctl.ASTnode.CLVFCaseStatement;
import org.aldetec.ctl.ASTnode.CLVFComparison;
import org.aldetec.ctl.ASTnode.CLVFConditionalExpression;
import org.aldetec.ctl.ASTnode.CLVFConditionalFailExpression;
import org.aldetec.ctl.ASTnode.CLVFContinueStatement;
import org.aldetec.ctl.ASTnode.CLVFDateField;
import org.aldetec.ctl.ASTnode.CLVFDivNode;
import org.aldetec.ctl.ASTnode.CLVFDoStatement;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFForStatement;
import org.aldetec.ctl.ASTnode.CLVFForeachStatement;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFIIfNode;
import org.aldetec.ctl.ASTnode.CLVFIdentifier;
import org.aldetec.ctl.ASTnode.CLVFIfStatement;
import org.aldetec.ctl.ASTnode.CLVFInFunction;
import org.aldetec.ctl.ASTnode.CLVFIsNullNode;
import org.aldetec.ctl.ASTnode.CLVFListOfLiterals;
import org.aldetec.ctl.ASTnode.CLVFLiteral;
import org.aldetec.ctl.ASTnode.CLVFLookupNode;
import org.aldetec.ctl.ASTnode.CLVFMemberAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFModNode;
import org.aldetec.ctl.ASTnode.CLVFMulNode;
import org.aldetec.ctl.ASTnode.CLVFNVL2Node;
import org.aldetec.ctl.ASTnode.CLVFNVLNode;
import org.aldetec.ctl.ASTnode.CLVFOr;
import org.aldetec.ctl.ASTnode.CLVFParameters;
import org.aldetec.ctl.ASTnode.CLVFPostfixExpression;
import org.aldetec.ctl.ASTnode.CLVFPrintErrNode;
import org.aldetec.ctl.ASTnode.CLVFPrintLogNode;
import org.aldetec.ctl.ASTnode.CLVFRaiseErrorNode;
import org.aldetec.ctl.ASTnode.CLVFReturnStatement;
import org.aldetec.ctl.ASTnode.CLVFSequenceNode;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFSubNode;
import org.aldetec.ctl.ASTnode.CLVFSwitchStatement;
import org.aldetec.ctl.ASTnode.CLVFUnaryNonStatement;
import org.aldetec.ctl.ASTnode.CLVFUnaryStatement;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.CLVFWhileStatement;
import org.aldetec.ctl.ASTnode.CastNode;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.TLUtils;
import org.aldetec.ctl.TransformLangExecutorRuntimeException;
import org.aldetec.ctl.data.DateFieldEnum;
import org.aldetec.ctl.data.LogLevelEnum;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;
import org.aldetec.ctl.extensions.TLFunctionCallContext;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.lookup.DBLookupTable;

/**
 * Builds Java AST that represents the Java class to be compiled
 * and then executed under the hood. Only very simplistic semantic checks are made here.
 * So passing broken/bogus TL program representation may lead to IndexOutOfBoundsException
 * or worse. The AST of the TL program is expected to be already verified by the CTL parser.
 */
public class ASTRewriter extends NavigatingVisitor {

	/**
	 * Underscores separate the time parts because the result becomes part of a Java class name.
	 */
	private static final String TIMESTAMP_PATTERN = "ddMMyyyy_HH_mm_ss";
	
	/**
	 * TL variables get the v_ prefix and TL functions the f_ prefix, so this field name cannot
	 * collide with a TL name.
	 */
	private static final String FUNCTION_CALL_CONTEXT_NAME = "__ctl_function_call_context";
	
	private ProblemReporter problemReporter;

	private Class<?> targetClass;
	
	/**
	 * Neither counter is reset by rewrite. Names stay unique within one generated class and keep
	 * growing across rewrites on the same instance.
	 */
	private int syntheticFunctionCounter;
	
	private Java.bz topLevelClass;
	
	private Java.be globalScope;
	
	private int tmpVarCounter = 0;
	
	/**
	 * One set of fields per sequence or lookup name, shared by every use in the generated class.
	 */
	private Map<String,Java.by> sequenceRefs = new HashMap<String,Java.by>();
	
	private Map<String,LookupRefs> lookupRefs = new HashMap<String,LookupRefs>();
	
	private FunctionLibrary functionLibrary;
	
	private List<TLFunctionCallContext> callContexts;	
	
	public ASTRewriter(ProblemReporter problemReporter, Class<?> libraryClass, List<TLFunctionCallContext> callContexts) {
		this.problemReporter = problemReporter;
		this.targetClass = libraryClass;
		this.functionLibrary = new FunctionLibrary(libraryClass);
		this.callContexts = callContexts;
	}
	
	public Java.b rewrite(CLVFStart tree, String name, TransformationGraph graph) {
		
		// Called first, because the renamer and buildTopLevelClass both query the library, and
		// missing functions are reported from it after the build.
		functionLibrary.reset();
		
		// Renaming must precede the build. Function names depend on the library lookup, and
		// convertFunctionDecl looks up the renamed names.
		tree = new ScopeRenamer().renameStart(tree);
		
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN);
		// Shape: CTL_<name>_<ddMMyyyy_HH_mm_ss>, plus _<runId> when a graph is given. Without a
		// graph, names repeat for the same name within one second.
		name = "CTL_" + name + "_" + format.format(new Date()) + (graph != null ? "_" + graph.getRuntimeContext().getRunId() : "");
		
		Java.b unit = new Java.b(name);
		// Generated code refers to CTLUtils and DECIMAL_MAX_PRECISION by simple name, so both
		// imports must stay.
		unit.a(new Java.b.e("com", "opensys", "tordarel", "ctl", "CTLUtils"));
		unit.a(new Java.b.c("com", "opensys", "tordarel", "ctl", "CTLUtils", "DECIMAL_MAX_PRECISION"));

		unit.a(buildTopLevelClass(tree, name));
		
		// report all missing functions
		for (String func : functionLibrary.getMissingFunctions()) {
			// The position arguments are constants because a missing function has no source
			// location.
			this.problemReporter.error(1, 1, 1, 2, "Required CTL function '" + func + "' is missing", "Implemenent this function");
		}
		return unit;
	}
	
	private Java.bz buildTopLevelClass(CLVFStart tree, String name) {
		Java.ck superClass = null;
		Java.ck[] implTypes = null;
		// An interface target is implemented; any other class is extended.
		if (targetClass.isInterface()) {
			superClass = null;
			implTypes = new Java.ck[] { new Java.ck(targetClass.getName().split("\\.")) };
		} else {
			superClass = new Java.ck(targetClass.getName().split("\\."));
			implTypes = new Java.ck[] { };
		}
		topLevelClass = new Java.bz("Top level class", Modifier.PUBLIC | Modifier.FINAL, name, superClass, implTypes);

	    // add global scope init method
	    this.globalScope = functionLibrary.findFunction("globalScopeInit", new Java.bv[0]);
	    // The library must provide globalScopeInit with no parameters. Global field initializers,
	    // sequence and lookup setup, and top-level statements are appended to its body in
	    // conversion order.
	    topLevelClass.a(globalScope);
	    
	    // add global call context object if some context found
	    if (callContexts.size() > 0) {
	    	// Added before any global statement, so contexts exist before a global initializer
	    	// calls an external function.
	    	topLevelClass.a(createCallContextField());
	    	globalScope.f.a(createCallContextInit());
	    }
	    
	    // scan complete tree for any relevant statements and construct AST
	    List<SimpleNode> children = new LinkedList<SimpleNode>();
	    for (int i = 0; i < tree.jjtGetNumChildren(); i++) {
	    	children.add((SimpleNode) tree.jjtGetChild(i));
	    }
	    // An index loop is needed here. Case 3 appends to children during the loop, and size() is
	    // re-read on each pass so the appended nodes are converted too; an iterator would throw
	    // ConcurrentModificationException.
	    for (int i = 0; i < children.size(); i++) {
	    	SimpleNode child = children.get(i);
	    	switch (child.getId()) {
	    	case 3:
	    		// Child 0 of this node is a CLVFStart, whose statements are added to the end of
	    		// the work list.
	    		if (child.jjtGetNumChildren() > 0) {
		    		// concatenate all statements from first child
		    		CLVFStart subTree = (CLVFStart) child.jjtGetChild(0);
		    		for (int j = 0; j < subTree.jjtGetNumChildren(); j++) {
		    			children.add((SimpleNode) subTree.jjtGetChild(j));
		    		}
	    		}
	    		break;
	    	case 6:
	    		// function declaration
	    		CLVFFunctionDeclaration decl = (CLVFFunctionDeclaration) child;
	    		topLevelClass.a(convertFunctionDecl(decl));
	    		break;
	    	case 7:
	    		// add global variable into class scope
	    		CLVFVariableDeclaration varDecl = (CLVFVariableDeclaration) child;
	    		// add global variable field
	    		topLevelClass.a(createGlobalVariableField(varDecl));
	    		// create variable initialization and add it to global scope init
	    		globalScope.f.a(createGlobalVariableInit(varDecl));
	    		break;
	    	default:
	    		globalScope.f.a(convertStatement(child));
	    	}
	    }
		
		return topLevelClass;
	}
	
	private Java.bc createCallContextField() {
		Java.ce varDecl = new Java.ce(FUNCTION_CALL_CONTEXT_NAME, 0, null);
		return new Java.bc("Function call context", Modifier.PRIVATE, new Java.f(new Java.ck(TLFunctionCallContext.class.getName().split("\\."))), varDecl);
	}
	
	private List<Java.cc> createCallContextInit() {
		ExpressionResult ret = new ExpressionResult(); 
		// create context array
		Java.t contextArray = new Java.t(new Java.ck(TLFunctionCallContext.class.getName().split("\\.")),
				new Java.by[] { new Java.an(callContexts.size()) }, 0);
		// Sized by the number of contexts, so every getIndex() must lie in 0..size-1.
		ret.addStatement(new Java.ca(new Java.ay(new Java.ax(new String[] { FUNCTION_CALL_CONTEXT_NAME }), "=", contextArray)));
		// create and initialize function call contexts
		for (TLFunctionCallContext context : callContexts) {
			// create function call object and init all literals with void ones
			ret.addStatement(new Java.ca(new Java.ay(
					new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())),
					"=",
					new Java.k(new Java.ck(TLFunctionCallContext.class.getName().split("\\.")), new Java.cd()))));
			// Order matters: void literals, graph and literal values are set before the library
			// init method, which runs last and gets the context fully prepared.
			ret.addStatement(new Java.ca(new Java.y(
					new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())),
					"initVoidLterals",
					new Java.an(context.getParams().length))));
			// set graph
			ret.addStatement(new Java.ca(new Java.y(
					new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())),
					"setGraph",
					new Java.y(null, "getGraph"))));
			// set literals
			for (int i = 0; i < context.getLiteralsSize(); i++) {
				// Only parameters flagged as literal get a value fixed in the generated class; the
				// others get no setLiteral or setParamValue call.
				if (context.isLiteral(i)) {
					ret.addStatement(new Java.ca(new Java.y(
							new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())),
							"setLiteral",
							new Java.an(i))));
					ret.addStatement(new Java.ca(new Java.y(
							new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())),
							"setParamValue",
							new Java.an(i), new Java.an(context.getParamValue(i)))));
				}
			}
			if (context.hasInit()) {
				ret.addStatement(new Java.ca(new Java.y(
						new Java.ax(context.getLibClassName().split("\\.")),
						context.getInitMethodName(),
						new Java.br(new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME), new Java.an(context.getIndex())))));
			}
		}
		return ret.getStatements();
	}
	
	/*
	 * creates global variable field in top level class
	 */
	private Java.bc createGlobalVariableField(CLVFVariableDeclaration decl) {
		Java.ce var = new Java.ce(decl.getName(), 0, null);
		// Declared with the interface and boxed type and no initializer. Until its turn in
		// globalScopeInit, a global reads as null.
		return new Java.bc("Global variable", Modifier.PRIVATE, convertType(decl.getType(), false), var);
	}
	
	private List<Java.cc> createGlobalVariableInit(CLVFVariableDeclaration decl) {
		// convert variable statement
		return buildVariableInit(decl, true).getStatements();
	}
	
	/*
	 * adds variable initializer optionally as a statement
	 */
	private ExpressionResult buildVariableInit(CLVFVariableDeclaration decl, boolean addAssignment) {
		ExpressionResult ret = new ExpressionResult();
    	Java.by initializer = null;
    	// Child 1 is the initializer; fewer than two children means the type default is used.
    	if (decl.jjtGetNumChildren() < 2) {
    		// variable has no explicit initializer
    		// use default initializer
    		initializer = defaultValue(decl.getType());
    	} else {
    		// variable has initializer - use it instead
    		// explicit initializer
    		ExpressionResult initExpr = deepCopyExpression((SimpleNode) decl.jjtGetChild(1));
    		ret.appendFrom(initExpr);
    		initializer = initExpr.getExpression();
    	}
    	// for-loop headers pass false because they need the value as an expression, not as an
    	// assignment statement.
    	if (addAssignment) {
   			Java.ay assignment = new Java.ay(new Java.ax(new String[] { decl.getName() }), "=", initializer);
   			ret.addStatement(new Java.ca(assignment));
    	} else {
    		ret.setExpression(initializer);
    	}
    	return ret;
	}
	
	/*
	 * creates top level method from function declaration
	 */
	private Java.be convertFunctionDecl(CLVFFunctionDeclaration decl) {
		Java.bl block;
		// Children: 1 holds the parameters, 2 the body. Parameters use primitive types where
		// possible, so a null TL argument for an int, long, double or boolean parameter fails with
		// NullPointerException on unboxing.
		Java.bv[] params = convertParameters((CLVFParameters) decl.jjtGetChild(1));
		Java.be method = functionLibrary.findFunction(decl.getName(), params);
		if (method != null) {
			// method found in function library, check if implementation is absent
			if (method.f.a.isEmpty()) {
				// empty implementation, generate one
				block = convertBlock((CLVFBlock) decl.jjtGetChild(2));
				method.f.a(block.a);
			}
			// else extension function is already implemented
		} else {
			// method not found - generate new method with implementation and
			// add it to top class
			// method does not specify exceptions - allowed only runtime exceptions
			block = convertBlock((CLVFBlock) decl.jjtGetChild(2));
			// The return type is boxed (convertType), so such a function may return null even for
			// numeric TL types.
			method = new Java.be(
					// no javadoc
					null,
					// final private method
					Modifier.PRIVATE | Modifier.FINAL,
					// return type
			        convertType(decl.getType(), false),
			        // CTL function name
			        decl.getName(),
			        // TL function parameters
			        params,
			        // no thrown exceptions (only runtime ones are allowed)
			        new Java.bk[] {},
			        // CTL function's body
			        block
			);
		}
		return method;
	}

	/*
	 * generates list of method's parameter declarations from list of TL parameters,
	 */
	private Java.bv[] convertParameters(CLVFParameters parameters) {
		Java.bv[] params = new Java.bv[parameters.jjtGetNumChildren()];
		for (int i = 0; i < parameters.jjtGetNumChildren(); i++) {
			CLVFVariableDeclaration vardecl = (CLVFVariableDeclaration) parameters.jjtGetChild(i);
			params[i] = new Java.bv(
					// param not final
					false,
					// param type is primitive where possible (e.g. int)
					convertTypeForcePrimitive(vardecl.getType(), false),
					// param name as in source TL program
					vardecl.getName()
			);
 		}
		return params;
	}
	
	private Java.bl convertBlock(CLVFBlock statementNode) {
		// generate code for block's statements
		return convertBlockBody(statementNode);
	}
	
	private Java.bl convertBlockBody(CLVFBlock statementNode) {
		// create new scope block statement here
		Java.bl block = new Java.bl();
		// convert and store each statement in this block
		for (int i = 0; i < statementNode.jjtGetNumChildren(); i++) {
				block.a(convertStatement((SimpleNode) statementNode.jjtGetChild(i)));
		}
		return block;
	}
	
	/*
	 * translates TL AST running on top of Interpreter machine to pure Java AST
	 */
	private List<Java.cc> convertStatement(SimpleNode node) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		switch (node.getId()) {
		case 7:
			// variable declaration
			ret.add(createLocalVariableDecl((CLVFVariableDeclaration) node));
			ret.addAll(createGlobalVariableInit((CLVFVariableDeclaration) node));
			break;
		case 41:
			// nested block
			ret.add(convertBlockBody((CLVFBlock) node));
			break;
		default:
			ret.addAll(convertExpressionStatement(node));
			break;
		case 42:
			ret.addAll(convertIf((CLVFIfStatement) node));
			break;
		case 43:
			ret.addAll(convertSwitch((CLVFSwitchStatement) node));
			break;
		case 45:
			ret.addAll(convertWhile((CLVFWhileStatement) node));
			break;
		case 46:
			ret.addAll(convertFor((CLVFForStatement) node));
			break;
		case 47:
			ret.addAll(convertForeach((CLVFForeachStatement) node));
			break;
		case 48:
			ret.addAll(convertDo((CLVFDoStatement) node));
			break;
		case 49:
			ret.addAll(convertBreak((CLVFBreakStatement) node));
			break;
		case 50:
			ret.addAll(convertContinue((CLVFContinueStatement) node));
			break;
		case 51:
			ret.addAll(convertReturn((CLVFReturnStatement) node));
		}
		return ret;
	}
	
	private Java.e createLocalVariableDecl(CLVFVariableDeclaration decl) {
		Java.ce var = new Java.ce(decl.getName(), 0, null);
		return new Java.e(0, convertType(decl.getType(), false), var);
	}
	
	private List<Java.cc> convertIf(CLVFIfStatement ifStmt) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		// The condition's side-effect statements run before the if.
		ExpressionResult expr = convertExpression((SimpleNode) ifStmt.jjtGetChild(0), true);
		ret.addAll(expr.getStatements());
		
		Java.bl thenBlock = convertBlockBody((CLVFBlock) ifStmt.jjtGetChild(1));
		Java.bl elseBlock = null;
		if (ifStmt.jjtGetNumChildren() > 2) {
			elseBlock = convertBlockBody((CLVFBlock) ifStmt.jjtGetChild(2));
		}		
		Java.bn ifStatement = new Java.bn(expr.getExpression(), thenBlock, elseBlock);
		ret.add(ifStatement);
		return ret;
	}
	
	/**
	 * Translates TL switch statements into Java ones. For integer-based switches
	 * uses Java native switch-case right away. For other types uses sequence of
	 * if statements.
	 * 
	 * @param swtch
	 * @return
	 */
	private List<Java.cc> convertSwitch(CLVFSwitchStatement swtch) {
		
		List<Java.cc> ret = new LinkedList<Java.cc>();
		
		// handle integer-based select statements more efficiently
		if (((SimpleNode) swtch.jjtGetChild(0)).getType().isInteger()) {
			ExpressionResult switchExpr = convertExpression((SimpleNode) swtch.jjtGetChild(0), true);
			ret.addAll(switchExpr.getStatements());
			// get all switch cases first
			List<Java.o.a> cases = new ArrayList<Java.o.a>(swtch.jjtGetNumChildren());
			int i = 1;
			int numChildren = swtch.jjtGetNumChildren();
			while (i < numChildren) {
				// parse labels of a single case
				List<Java.by> matchExpr = new LinkedList<Java.by>();
				boolean defaultFlag = false;
				// Consecutive case nodes (id 44) form one label group: `case 1: case 2: x;`
				// becomes one native case carrying both labels.
				do {
					CLVFCaseStatement caseStmt = (CLVFCaseStatement) swtch.jjtGetChild(i);
					if (!caseStmt.isDefaultCase()) {
						ExpressionResult expr = convertExpression((SimpleNode) caseStmt.jjtGetChild(0), true);
						if (expr.getStatements().size() > 0) {
							// right now, we do not support complex integer expression in switch-case labels
							// because it is not possible to extract side-effects statements from match expression
							throw new CannotBuildASTException("Case label is not convertible to plain integer");
						}
						matchExpr.add(expr.getExpression());
					} else {
						// this is default case - set the flag
						defaultFlag = true;
					}
					i++;
				} while (i < numChildren && ((SimpleNode) swtch.jjtGetChild(i)).getId() == 44);
				// construct single case body in this block
				List<Java.cc> caseBody = new LinkedList<Java.cc>();
				// Runs at least once, so every label group must be followed by a statement node
				// before the next case or the end. TL break nodes are converted as real breaks
				// here, because in a native switch they leave the switch.
				do {
					caseBody.addAll(convertStatement((SimpleNode) swtch.jjtGetChild(i++)));
				} while (i < swtch.jjtGetNumChildren() && ((SimpleNode) swtch.jjtGetChild(i)).getId() != 44);
				// create case structure
				cases.add(new Java.o.a(matchExpr, defaultFlag, caseBody));
			}
			// generate switch statement
			ret.add(new Java.o(switchExpr.getExpression(), cases));
		} else {
			// works for non-integer types (strings, booleans, decimals, etc.)
			ExpressionResult switchExpr = convertExpression((SimpleNode) swtch.jjtGetChild(0), true);
			ret.addAll(switchExpr.getStatements());
			
			int i = 1;
			int numChildren = swtch.jjtGetNumChildren();
			
			// conditions for the current if statement
			List<Java.by> conditions = new LinkedList<Java.by>();
			// statement block inside of if body
			List<Java.cc> caseBody = new LinkedList<Java.cc>();

			// indicates that a break, continue or return ended the current case
			boolean breakFlag = false;
			// indicates parsing of default case
			boolean defaultFlag = false;
			
			ExpressionResult runDefaultFlag = null;
			List<Java.cc> defaultCaseBody = new LinkedList<Java.cc>();

            // flag telling whether the default case should run
            if (swtch.hasDefaultClause()) {
                // The flag starts true and every matched branch sets it false. The default body,
                // emitted after all ifs, therefore runs only when no label matched, wherever
                // default stood in the source.
                runDefaultFlag = createTempVarDecl(TLTypePrimitive.BOOLEAN, false);
                ret.addAll(runDefaultFlag.getStatements());
                ret.add(new Java.ca(new Java.ay(runDefaultFlag.getLValue(), "=", new Java.an(true))));
            }

			// Labels become if statements in source order. Labels met before a break stay in the
			// condition list and are OR-ed into later ifs, which keeps fall-through: for `case A:
			// s1; case B: s2; break;` the output is `if (A) {s1}` then `if (A || B) {s2}`, so A
			// runs s1 and s2 while B runs only s2.
			while (i < numChildren) {
				SimpleNode current = (SimpleNode) swtch.jjtGetChild(i);
				switch (current.getId()) {
				// The break node itself is never emitted. Inside the generated if it would leave
				// an enclosing loop instead of this switch, so it only closes the current group of
				// conditions.
				case 49:
					// break within compound case means immediate end of if body
					breakFlag = true;
					break;
                case 44:

                    // we have to construct if body in previous case now
                    if (caseBody.size() > 0) {

                        // construct if statement composite condition
                        Iterator<Java.by> condIt = conditions.iterator();
                        Java.by compoundCondition = condIt.next();
                        while (condIt.hasNext()) {
                            compoundCondition = new Java.av(compoundCondition, "||", condIt.next());
                        }

                        // create if body with break support
                        Java.bl body = new Java.bl();
                        if (swtch.hasDefaultClause()) {
                            body.a(new Java.ca(new Java.ay(runDefaultFlag.getLValue(), "=", new Java.an(false))));
                        }
                        body.a(caseBody);

                        // store if statement
                        ret.add(new Java.bn(compoundCondition, body, null));

                        // make new case body
                        caseBody.clear();

                        // handle case when at least one of branches terminates control flow
                        if (breakFlag) { // hack
                            // reset boolean flag
                            breakFlag = false;
                            // initilize new if body because this one has been completed
                            conditions.clear();
                            // reset default case flag
                            defaultFlag = false;
                        }
                    }
					// From the default label until a break closes the group, statements go both
					// into the current case body and into the default body. This keeps the order
					// when a case falls into default and when default falls into later cases.
					if (((CLVFCaseStatement) current).isDefaultCase()) {
						// store default case statement block separately
						defaultFlag = true;
					} else {
						// convert case label expression
						ExpressionResult matchExpr = convertExpression((SimpleNode) current.jjtGetChild(0), true);
						// Label side-effect statements are emitted at top level between the ifs,
						// so they run whether or not an earlier case matched.
						ret.addAll(matchExpr.getStatements());
						// store this case expression into conditions bin
						// construct if statement test expression
						conditions.add(new Java.y(switchExpr.getExpression(), "equals", matchExpr.getExpression()));
					}
					break;
				case 50:
				// Falls through into default on purpose, so the continue or return is still
				// converted and kept in the case body while the group is closed.
				case 51:
					// continue or return ends the current case, but is kept in its body
					breakFlag = true;
				default:
					// construct if statement body
					List<Java.cc> caseStatements = convertStatement(current);
					caseBody.addAll(caseStatements);
					// add statements to default case as well
					if (defaultFlag) {
						defaultCaseBody.addAll(caseStatements);
					}
				}
				i++;
			}
			// construct if statement for the last case branches
            if (conditions.size() > 0) {
                // construct if statement composite condition
                Iterator<Java.by> condIt = conditions.iterator();
                Java.by compoundCondition = condIt.next();
                while (condIt.hasNext()) {
                    compoundCondition = new Java.av(compoundCondition, "||", condIt.next());
                }

                // create if body with break support
                Java.bl body = new Java.bl();
                if (swtch.hasDefaultClause()) {
                    body.a(new Java.ca(new Java.ay(runDefaultFlag.getLValue(), "=", new Java.an(false))));
                }
                body.a(caseBody);

                // store if statement
                ret.add(new Java.bn(compoundCondition, body, null));
            }
			// lastly the default case runs when no case matched
			if (swtch.hasDefaultClause()) {
				// construct default case body
				Java.bl defaultBlock = new Java.bl();
				defaultBlock.a(defaultCaseBody);
				ret.add(new Java.bn(runDefaultFlag.getExpression(), defaultBlock, null));
			}
			
			// if switch is declared as terminal, then throw at its end
			if (swtch.isTerminal()) {
		        ret.add(new Java.q(
		                new Java.k(new Java.ck(TransformLangExecutorRuntimeException.class.getName().split("\\.")),
		                        new Java.an("Unreachable code reached - terminal switch didn't return, please report to TordaRel developers."))));
			}
		}
		return ret;		
	}
	
	private List<Java.cc> convertWhile(CLVFWhileStatement while_) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		ExpressionResult expr = convertExpression((SimpleNode) while_.jjtGetChild(0), true);
		Java.bl bodyBlock = convertBlockBody((CLVFBlock) while_.jjtGetChild(1));
		if (expr.getStatements().isEmpty()) {
			// if condition itself does not produce a statement, we don't have to create conditional at loop's start
			Java.r loop = new Java.r(expr.getExpression(), bodyBlock);
			ret.add(loop);
		} else {
			// conditional statements as part of the condition - need to create conditional at loop's start
			Java.an trueValue = new Java.an(true);
			// Generated shape: `while (true) { statements; if (!cond) break; body }`. A continue
			// in the body returns to the top, so the condition statements run again before every
			// test.
			Java.bn terminator = new Java.bn(new Java.aj("!", expr.getExpression()), new Java.j(null), null);
			Java.bl loopBody = new Java.bl();
			loopBody.a(expr.getStatements());
			loopBody.a(terminator);
			loopBody.a(Arrays.asList(bodyBlock.a()));
			Java.r loop = new Java.r(trueValue, loopBody);
			ret.add(loop);
		}
		return ret;
	}
	
	private List<Java.cc> convertFor(CLVFForStatement loop) {
		List<Java.cc> ret = new LinkedList<Java.cc>();

		// init part of for
		Java.bp init = null;
		SimpleNode initNode = (SimpleNode) loop.getForInit();
		if (initNode != null) {
			if (initNode.getId() == 7) {
	    		// variable declaration
	    		CLVFVariableDeclaration decl = (CLVFVariableDeclaration) initNode;
			    Java.by initializer = null;
			    if (decl.jjtGetNumChildren() > 1) {
			        ExpressionResult initExpr = buildVariableInit(decl, false);
			        if (initExpr.getStatements().isEmpty()) {
			        	initializer = initExpr.getExpression();
			        } else {
			        	// A for header holds only expressions, so an initializer that needs
			        	// statements is moved into a synthetic method and called from the header.
			        	initializer = wrapInSyntheticFunction((SimpleNode) initNode.jjtGetChild(1), initExpr);
			        }
			    } else {
					// use default initializer
					initializer = defaultValue(decl.getType());
				}
			    // convert decl into local variable
				init = new Java.e(0, convertType(decl.getType()), new Java.ce(decl.getName(), 0, initializer));
			} else {
				// other initializer
				ExpressionResult initExpr = convertExpression(initNode, true);
				Java.by initializer = null;
				if (initExpr.hasStatements()) {
					initializer = wrapInSyntheticFunction(initNode, initExpr);
				} else {
					initializer = initExpr.getExpression();
				}
				init = new Java.ca(initializer);
			}
		}
		// final expression if present
		Java.by condition = null;
		if (loop.getForFinal() != null) {
			// The condition and update are evaluated on every iteration, so any statements they
			// need are wrapped into a synthetic method.
			condition = convertValue(loop.getForFinal());
		}
		// update part of for
		Java.by[] update = null;
		if (loop.getForUpdate() != null) {
			update = new Java.by[] { convertValue(loop.getForUpdate()) };
		}
		
		// create for loop
		Java.ap forLoop = new Java.ap(
				init,
				condition,
				update,
				convertBlockBody((CLVFBlock) loop.getForBody())
		);
		ret.add(forLoop);
		return ret;
	}

	private Java.by convertValue(SimpleNode node) {
		ExpressionResult expr = convertExpression(node, true);
		if (expr.hasStatements()) {
			return wrapInSyntheticFunction(node, expr);
		}
		return expr.getExpression();
	}
	
	private List<Java.cc> convertForeach(CLVFForeachStatement loop) {
		// Child 0 is the loop variable, child 1 the collection, child 2 the body.
		TLType type = ((SimpleNode) loop.jjtGetChild(1)).getType();
		/*
		 * foreach loop differs for all three supported collection types
		 */
		if (type.isList()) {
			return convertListForeach(loop);
		} else if (type.isMap()) {
			return convertMapForeach(loop);
		} else {
			// type is record
			return convertRecordForeach(loop);
		}
	}
	
	private List<Java.cc> convertForeachWithSource(CLVFForeachStatement loop, ExpressionResult source) {		
		List<Java.cc> ret = new ArrayList<Java.cc>();
		
		// generate source expression statements
		ret.addAll(source.getStatements());

		// get variable declaration of current variable
		CLVFVariableDeclaration var = (CLVFVariableDeclaration) loop.jjtGetChild(0);
		Java.ce varDecl = new Java.ce(var.getName(), 0, null);
		
		// generate body of foreach
		Java.bl body = convertBlockBody((CLVFBlock) loop.jjtGetChild(2));
		ret.add(new Java.bh(
				// var is local to foreach body block
				new Java.e(0, convertType(var.getType()), varDecl),
				source.getExpression(),
				body
		));
		return ret;		
	}
	
	/*
	 * for list delegates most of the work to convertForeachWithSource method
	 */
	private List<Java.cc> convertListForeach(CLVFForeachStatement loop) {
		ExpressionResult source = convertExpression((SimpleNode) loop.jjtGetChild(1), true);
		return convertForeachWithSource(loop, source);
	}
	
	/*
	 * for map delegates most of the work to convertForeachWithSource method
	 */
	private List<Java.cc> convertMapForeach(CLVFForeachStatement loop) {
		ExpressionResult map = convertExpression((SimpleNode) loop.jjtGetChild(1), true);
		ExpressionResult source = new ExpressionResult();
		// add expression statements created by map expression
		source.addAllStatements(map.getStatements());
		// iterate over map values
		source.setExpression(new Java.y(map.getExpression(), "values"));
		return convertForeachWithSource(loop, source);
	}
	
	private List<Java.cc> convertRecordForeach(CLVFForeachStatement loop) {
		List<Java.cc> ret = new ArrayList<Java.cc>();
		
		// convert record expression
		ExpressionResult record = convertExpression((SimpleNode) loop.jjtGetChild(1), true);
		// add statements produced by record expressions
		ret.addAll(record.getStatements());

		// create hidden var for iterator loop indexer
		Java.ce indexerVar = new Java.ce(nextTempVarName(), 0, null);
		
		// array of all typesafe record fields
		Java.by[] fields = new Java.by[loop.getTypeSafeFields().length];
		for (int i = 0; i < loop.getTypeSafeFields().length; i++) {
			fields[i] = new Java.an(loop.getTypeSafeFields()[i]);
		}
		Java.cf fieldsList = new Java.cf(
				new Java.f(convertType(TLTypePrimitive.INTEGER)),
				new Java.as(fields)
		);
		
		// generate body of foreach
		Java.bl body = convertBlockBody((CLVFBlock) loop.jjtGetChild(2));
		// as part of current loop we must declare and init iteration variable
		CLVFVariableDeclaration var = (CLVFVariableDeclaration) loop.jjtGetChild(0);
		Java.e varDecl = createLocalVariableDecl(var);
		// scope block
		Java.bl helpBlock = new Java.bl();
		// add iteration variable declaration as first statement
		helpBlock.a(varDecl);
		// then assign it with current record field boxed value converted to TL type
		Java.y fieldValue = new Java.y(new Java.y(record.getExpression(), "getField", new Java.ax(new String[] { indexerVar.a })), "getValue");
		// java type could be different from corresponding representation TL type
		Java.by recordValue = wrapJavaValue(var.getType(), fieldValue);
		Java.ay initialize = new Java.ay(new Java.ax(new String[] { var.getName() }), "=", recordValue);
		// as part of foreach body
		helpBlock.a(new Java.ca(initialize));
		helpBlock.a(body.a);

		// and use help block as body of created foreach loop
		ret.add(new Java.bh(
				// indexer var is local to foreach body block
				new Java.e(0, convertType(TLTypePrimitive.INTEGER), indexerVar),
				fieldsList,
				helpBlock
		));
		
		return ret;		
	}

	private List<Java.cc> convertDo(CLVFDoStatement loop) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		Java.bl body = convertBlockBody((CLVFBlock) loop.jjtGetChild(0));
		ExpressionResult expr = convertExpression((SimpleNode) loop.jjtGetChild(1), true);
		if (expr.getStatements().isEmpty()) {
			// if condition itself does not produce a statement, we don't have to create conditional at loop's end
			Java.v doLoop = new Java.v(body, expr.getExpression());
			ret.add(doLoop);
		} else {
			// conditional statements as part of the condition - need to create conditional at loop's start
			Java.an trueValue = new Java.an(true);
			// Generated shape: `first = true; while (true) { if (!first) { statements; if (!cond)
			// break; } first = false; body }`. A continue in the body returns to the top, so the
			// condition statements and the test still run after the body and before the next pass.
			ExpressionResult firstFlag = createTempVarDecl(TLTypePrimitive.BOOLEAN, false);
			ret.addAll(firstFlag.getStatements());
			ret.add(new Java.ca(new Java.ay(firstFlag.getLValue(), "=", new Java.an(true))));
			Java.bn terminator = new Java.bn(new Java.aj("!", expr.getExpression()), new Java.j(null), null);
			Java.bl test = new Java.bl();
			test.a(expr.getStatements());
			test.a(terminator);
			Java.bl loopBody = new Java.bl();
			loopBody.a(new Java.bn(new Java.aj("!", firstFlag.getExpression()), test, null));
			loopBody.a(new Java.ca(new Java.ay(firstFlag.getLValue(), "=", new Java.an(false))));
			loopBody.a(Arrays.asList(body.a()));
			Java.r doLoop = new Java.r(trueValue, loopBody);
			ret.add(doLoop);
		}
		return ret;
	}
	
	private List<Java.cc> convertContinue(CLVFContinueStatement statement) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		ret.add(new Java.bm(null));
		return ret;
	}

	private List<Java.cc> convertReturn(CLVFReturnStatement statement) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		if (statement.jjtHasChildren()) {
			ExpressionResult expr = convertExpression((SimpleNode) statement.jjtGetChild(0), true);
			ret.addAll(expr.getStatements());
			Java.u returnStmt = new Java.u(expr.getExpression());
			ret.add(returnStmt);
		} else {
			Java.u returnStmt = new Java.u(null);
			ret.add(returnStmt);
		}
		return ret;
	}

	private List<Java.cc> convertBreak(CLVFBreakStatement statement) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		Java.j breakStmt = new Java.j(null);
		ret.add(breakStmt);
		return ret;
	}
	
	private List<Java.cc> convertExpressionStatement(SimpleNode node) {
		List<Java.cc> ret = new LinkedList<Java.cc>();
		// The expression value is dropped and only statements remain. An expression kind that
		// leaves its effect only in the returned expression produces no code here unless it honors
		// needsValue=false by adding a statement.
		ret.addAll(convertExpression(node, false).getStatements());
		return ret;
	}
	
	/*
	 * creates Java AST representing one TL expression
	 */
	private ExpressionResult convertExpression(SimpleNode node, boolean needsValue) {
		// needsValue is false only for expression statements. Function calls, sequence and lookup
		// puts, assignments and increments then become statements instead of values.
		switch (node.getId()) {
		case 39:
			return convertLiteral((CLVFLiteral) node);
		case 40:
			return convertListLiteral((CLVFListOfLiterals) node);
		case 35:
			return convertIdentifier((CLVFIdentifier) node);
		case 14:
			return convertAdd((CLVFAddNode) node);
		case 15:
			return convertSub((CLVFSubNode) node);
		case 16:
			return convertMul((CLVFMulNode) node);
		case 17:
			return convertDiv((CLVFDivNode) node);
		case 18:
			return convertMod((CLVFModNode) node);
		case 8:
			return convertAssignment((CLVFAssignment) node, needsValue);
		case 19:
			return convertUnaryStatement((CLVFUnaryStatement) node, needsValue);
		case 20:
			return convertUnaryNonStatement((CLVFUnaryNonStatement) node, needsValue);
		case 13:
			return convertComparison((CLVFComparison) node);
		case 21:
			return convertPostfix((CLVFPostfixExpression) node, needsValue);
		case 26:
			return convertIsNull((CLVFIsNullNode) node);
		case 27:
			return convertNvl((CLVFNVLNode) node);
		case 28:
			return convertNvl2((CLVFNVL2Node) node);
		case 29:
			return convertIif((CLVFIIfNode) node);
		case 30:
			return convertPrintErr((CLVFPrintErrNode) node);
		case 31:
			return convertPrintLog((CLVFPrintLogNode) node);
		case 32:
			// produces no code
			return new ExpressionResult();
		case 33:
			return convertRaiseError((CLVFRaiseErrorNode) node);
		case 22:
			return convertMemberAccess((CLVFMemberAccessExpression) node);
		case 34:
			return convertFieldAccess((CLVFFieldAccessExpression) node);
		case 23:
			return convertArrayAccess((CLVFArrayAccessExpression) node);
		case 10:
			return convertConditional((CLVFConditionalExpression) node);
		case 25:
			return convertFunctionCall((CLVFFunctionCall) node, needsValue);
		case 52:
			return convertSequence((CLVFSequenceNode) node, needsValue);
		case 53:
			return convertLookup((CLVFLookupNode) node, needsValue);
		case 10000:
			return convertCast((CastNode) node);
		case 12:
			return convertAnd((CLVFAnd) node);
		case 11:
			return convertOr((CLVFOr) node);
		case 24:
			return convertIn((CLVFInFunction) node);
		case 9:
			return rejectConditionalFail((CLVFConditionalFailExpression) node);
		case 37:
			return convertDateField((CLVFDateField) node);
		default:
			throw new java.lang.IllegalArgumentException(node.toString());
		}
	}
	
	/*
	 * TL + operator is overloaded for lists, maps, decimals and primitive types
	 */
	private ExpressionResult convertAdd(CLVFAddNode add) {
		
		ExpressionResult left = convertExpression((SimpleNode) add.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) add.jjtGetChild(1), true);
		
		ExpressionResult ret = new ExpressionResult();
		// add statements produced by left and right operand
		// e.g. due to embedded functions processing
		ret.appendFrom(left);
		ret.appendFrom(right);

		TLType type = add.getType();
		if (type.isList()) {
			// create new list by copy all elements from left operands
			ExpressionResult list = createTempVarDecl(type, false);
			// add statements produced by temp var declaration
			ret.appendFrom(list);
			ret.setExpression(list.getExpression());
			
			// create copy of left list
			ret.addStatement(new Java.ca(new Java.ay(list.getLValue(), "=", new Java.k(convertType(type), left.getExpression()))));
			
			// now copy right into newly created list according to right operand type
			if (((SimpleNode) add.jjtGetChild(1)).getType().isList()) {
				ret.addStatement(new Java.ca(new Java.y(list.getExpression(), "addAll", right.getExpression())));
			} else {
				// right operand is primitive - add it as a single element
				ret.addStatement(new Java.ca(new Java.y(list.getExpression(), "add", right.getExpression())));
			}
			// temp variable is the resulting value
			ret.setExpression(list.getExpression());
		} else if (type.isMap()) {
			// create new map by copy all elements from left operands
			ExpressionResult map = createTempVarDecl(type, false);
			// add statements produced by temp var declaration
			ret.appendFrom(map);
			ret.setExpression(map.getExpression());
			
			// create copy of left map
			ret.addStatement(new Java.ca(new Java.ay(map.getLValue(), "=", new Java.k(convertType(type), left.getExpression()))));
			// now copy all entries from right map to contruct final map
			ret.addStatement(new Java.ca(new Java.y(map.getExpression(), "putAll", right.getExpression())));
			// temp variable is the resulting value
			ret.setExpression(map.getExpression());
		} else if (type.isDecimal()) {
			// decimal add is created by method call
			ret.setExpression(new Java.y(left.getExpression(), "add", right.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			// primitive types use Java operator
			ret.setExpression(new Java.av(left.getExpression(), "+", right.getExpression()));
		}
		return ret;
	}
	
	/*
	 * TL - operator, decimals use BigDecimal method
	 */
	private ExpressionResult convertSub(CLVFSubNode sub) {
		
		ExpressionResult left = convertExpression((SimpleNode) sub.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) sub.jjtGetChild(1), true);
		
		ExpressionResult ret = new ExpressionResult();
		// add statements produced by left and right operand
		// e.g. due to embedded functions processing
		ret.appendFrom(left);
		ret.appendFrom(right);

		TLType type = sub.getType();
		if (type.isDecimal()) {
			ret.setExpression(new Java.y(left.getExpression(), "subtract", right.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			// primitive types use Java operator
			ret.setExpression(new Java.av(left.getExpression(), "-", right.getExpression()));
		}
		return ret;
		
	}
	
	/*
	 * TL * operator, decimals use BigDecimal method
	 */
	private ExpressionResult convertMul(CLVFMulNode mul) {
		ExpressionResult left = convertExpression((SimpleNode) mul.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) mul.jjtGetChild(1), true);
		
		ExpressionResult ret = new ExpressionResult();
		// add statements produced by left and right operand
		// e.g. due to embedded functions processing
		ret.appendFrom(left);
		ret.appendFrom(right);
		
		TLType type = mul.getType();
		if (type.isDecimal()) {
			ret.setExpression(new Java.y(left.getExpression(), "multiply", right.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			// primitive types use Java operator
			ret.setExpression(new Java.av(left.getExpression(), "*", right.getExpression()));
		}
		return ret;
	}
	
	/*
	 * TL / operator, decimals use BigDecimal method
	 */
	private ExpressionResult convertDiv(CLVFDivNode div) {
		ExpressionResult left = convertExpression((SimpleNode) div.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) div.jjtGetChild(1), true);
		
		ExpressionResult ret = new ExpressionResult();
		// add statements produced by left and right operand
		// e.g. due to embedded functions processing
		ret.appendFrom(left);
		ret.appendFrom(right);

		TLType type = div.getType();
		if (type.isDecimal()) {
			ret.setExpression(new Java.y(left.getExpression(), "divide", right.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			// primitive types use Java operator
			ret.setExpression(new Java.av(left.getExpression(), "/", right.getExpression()));
		}
		return ret;
	}

	/*
	 * TL % operator, decimals use BigDecimal method
	 */
	private ExpressionResult convertMod(CLVFModNode mod) {
		ExpressionResult left = convertExpression((SimpleNode) mod.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) mod.jjtGetChild(1), true);
		
		ExpressionResult ret = new ExpressionResult();
		// add statements produced by left and right operand
		// e.g. due to embedded functions processing
		ret.appendFrom(left);
		ret.appendFrom(right);

		TLType type = mod.getType();
		if (type.isDecimal()) {
			ret.setExpression(new Java.y(left.getExpression(), "remainder", right.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			// primitive types use Java operator
			ret.setExpression(new Java.av(left.getExpression(), "%", right.getExpression()));
		}
		return ret;
	}

	/*
	 * TL [] operator is overloaded for list and map types
	 */
	private ExpressionResult convertArrayAccess(CLVFArrayAccessExpression index) {
		ExpressionResult ret = new ExpressionResult();
		// container expression
		ExpressionResult array = convertExpression((SimpleNode) index.jjtGetChild(0), true);
		ret.appendFrom(array);
		
		// index expression
		ExpressionResult idx = convertExpression((SimpleNode) index.jjtGetChild(1), true);
		ret.appendFrom(idx);
		
		// both list and map are accessed with get(index)
		ret.setExpression(new Java.y(array.getExpression(), "get", idx.getExpression()));
		return ret;
	}
	
	/*
	 * produces deep copy of the expression value
	 */
	private ExpressionResult deepCopyExpression(SimpleNode node) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult sourceExpr = convertExpression(node, true);
		// add any source preparation statements
		ret.appendFrom(sourceExpr);
		
		ret.setExpression(new Java.y(new Java.ax(new String[] { "CTLUtils" }), "getDeepCopy", sourceExpr.getExpression()));
		return ret;
	}
	
	private ExpressionResult convertAssignment(CLVFAssignment assignment, boolean needsValue) {
		ExpressionResult ret = new ExpressionResult();
		SimpleNode lvalue = (SimpleNode) assignment.jjtGetChild(0);
		SimpleNode rvalue = (SimpleNode) assignment.jjtGetChild(1);
		String varName = null;
		switch (lvalue.getId()) {
		case 7:
			// variable declaration
			varName = ((CLVFVariableDeclaration) lvalue).getName();
		// Case 7 falls through on purpose: a declaration with assignment is handled like an
		// identifier, using the declared name.
		case 35: {
			// identifier
			varName = varName == null ? ((CLVFIdentifier) lvalue).getName() : varName;
			ExpressionResult rValue = deepCopyExpression(rvalue);
			// add statements produced by rvalue expression
			ret.appendFrom(rValue);
			// generate variable assignment statement
			Java.ay varAssignment = new Java.ay(new Java.ax(new String[] { varName }), "=", rValue.getExpression());
			// store variable assignment statement
			ret.addStatement(new Java.ca(varAssignment));
			// return just reference to variable	
			ret.setExpression(new Java.ax(new String[] { varName }));
			break;
		}
		case 22: {
			// member access
			CLVFMemberAccessExpression memberAccess = (CLVFMemberAccessExpression) lvalue;
			SimpleNode accessObj = (SimpleNode) memberAccess.jjtGetChild(0);
			switch (accessObj.getId()) {
			case 23: {
				// record stored in list or map
				SimpleNode container = (SimpleNode) accessObj.jjtGetChild(0);
				ExpressionResult containerExpr = convertExpression(container, true);
				ret.appendFrom(containerExpr);
				ExpressionResult index = convertExpression((SimpleNode) accessObj.jjtGetChild(1), true);
				ret.appendFrom(index);
				// element is read in place from the converted container and index; the right
				// value is converted by assignWildcardOrField
				ExpressionResult element = new ExpressionResult();
				element.setExpression(new Java.y(containerExpr.getExpression(), "get", index.getExpression()));
				
				if (container.getType().isList()) {
					TLType elementType = ((TLType.TLTypeList) container.getType()).getElementType();
					// make sure that required element in list exists, if not construct one
					Java.y factory = new Java.y(null, "getGraph");
					// Must come before assignWildcardOrField, whose target is a get() on the
					// container evaluated in place; it needs the element to exist by then.
					ret.addStatement(new Java.ca(
							new Java.y(new Java.ax(new String[] { "CTLUtils" }), "ensureRecordElementExists", 
									containerExpr.getExpression(), index.getExpression(), factory, new Java.an(((TLType.TLTypeRecord) elementType).getMetadata().getName())
							)
					));
					// now just set value into record field
					assignWildcardOrField(assignment, rvalue, memberAccess, element, ret);
				} else {
					TLType valueType = ((TLType.TLTypeMap) container.getType()).getValueType();
					// make sure that required element in map exists, if not construct one
					Java.y factory = new Java.y(null, "getGraph");
					ret.addStatement(new Java.ca(
							new Java.y(new Java.ax(new String[] { "CTLUtils" }), "ensureRecordElementInMapExists", 
									containerExpr.getExpression(), index.getExpression(), factory, new Java.an(((TLType.TLTypeRecord) valueType).getMetadata().getName())
							)
					));
					// now just set value into record field
					assignWildcardOrField(assignment, rvalue, memberAccess, element, ret);
				}
				break;
			}
			case 35: {
				// record given by variable
				ExpressionResult recordExpr = convertExpression(accessObj, true);
				ret.appendFrom(recordExpr);
				assignWildcardOrField(assignment, rvalue, memberAccess, recordExpr, ret);
				break;
			}
			case 54: {
				// dictionary entry
		        ExpressionResult rightValue = deepCopyExpression(rvalue);
		        ret.appendFrom(rightValue);
				Java.y getDict = new Java.y(new Java.y(null, "getGraph"), "getDictionary");
				// The value is written, then read back from the dictionary and cast to the
				// assignment type as the expression's value.
				Java.y setVal = new Java.y(getDict, "setValue", new Java.an(memberAccess.getName()), rightValue.getExpression());
				Java.y getVal = new Java.y(getDict, "getValue", new Java.an(memberAccess.getName()));
				Java.bw cast = new Java.bw(convertType(assignment.getType(), false), getVal);
				ret.addStatement(new Java.ca(setVal));
				ret.setExpression(cast);
				return ret;
			}
			default:
				break;
			}
			break;
		}
		case 23: {
			// list or map element
			SimpleNode container = (SimpleNode) lvalue.jjtGetChild(0);
			
			ExpressionResult lvalResult = convertExpression(container, true);
			ret.appendFrom(lvalResult);
			ExpressionResult index = convertExpression((SimpleNode) lvalue.jjtGetChild(1), true);
			ret.appendFrom(index);
			
			ExpressionResult rightValue = deepCopyExpression(rvalue);
			ret.appendFrom(rightValue);

			if (container.getType().isList()) {
				// list is kept consistent by CTLUtils.setElement(list,index,element)
				ret.addStatement(new Java.ca(
						new Java.y(new Java.ax(new String[] { "CTLUtils" }), "setElement",
								lvalResult.getExpression(), index.getExpression(), rightValue.getExpression()
						)
				));
			} else {
				ret.addStatement(new Java.ca(
						new Java.y(lvalResult.getExpression(), "put", index.getExpression(), rightValue.getExpression()) 
				));
			}
			// return value of container.get(index)
			ret.setExpression(new Java.y(lvalResult.getExpression(), "get", index.getExpression()));
			break;
		}
		case 34: {
			// field of output record
			CLVFFieldAccessExpression recordField = (CLVFFieldAccessExpression) lvalue;
			Java.an id = new Java.an(recordField.getRecordId());
			Java.y get = new Java.y(null, "getOutputRecord", id);
			ExpressionResult rightVal = convertExpression(rvalue, true);
			ret.appendFrom(rightVal);
			if (recordField.isWildcard()) {
				Java.y copy = copyByNameCall(
				        assignment.getCopyByNameCallContext(),
				        get,
				        rightVal.getExpression());
				ret.addStatement(new Java.ca(copy));
				// out-value of wildcard assignment always returns out-record
				ret.setExpression(get);
			} else {
				Java.y field = new Java.y(get, "getField", new Java.an(recordField.getFieldId()));
				Java.y set = new Java.y(field, "setValue", rightVal.getExpression());
				ret.addStatement(new Java.ca(set));
				Java.y value = new Java.y(field, "getValue");
				ret.setExpression(wrapJavaValue(assignment.getType(), value));
			}
			break;
		}
		default:
			throw new java.lang.IllegalArgumentException("Illegal L-value for assignment");
		}
		// The value is stored in a temp so that using it does not evaluate the getter again.
		if (needsValue) {
			// store assignment value in temp variable
			ExpressionResult tmp = createTempVarDecl(assignment.getType(), false);
			ret.appendFrom(tmp);
			ret.addStatement(new Java.ca(new Java.ay(tmp.getLValue(), "=", ret.getExpression())));
			ret.setExpression(tmp.getExpression());
		}
		return ret;
	}
	
	private void assignWildcardOrField(CLVFAssignment assignment, SimpleNode rvalue, CLVFMemberAccessExpression memberAccess, 
			ExpressionResult outRecord, ExpressionResult ret) {
		if (memberAccess.isWildcard()) {
			if (rvalue.getType().isNull()) {
				// assigning null resets the record
				Java.y reset = new Java.y(outRecord.getExpression(), "reset");
				ret.addStatement(new Java.ca(reset));
				ret.setExpression(outRecord.getExpression());
			} else {
				ExpressionResult rightValue = convertExpression(rvalue, true);
				// casts or other side effect function call can produce statements
				ret.appendFrom(rightValue);
				Java.y copy = copyByNameCall(assignment.getCopyByNameCallContext(), outRecord.getExpression(), rightValue.getExpression());
				ret.addStatement(new Java.ca(copy));
				// wildcard field access returns the record itself
				ret.setExpression(outRecord.getExpression());
			}
		} else {
			// generate right value expression
			ExpressionResult rightValue = convertExpression(rvalue, true);
			// casts or other side effect function call can produce statements
			ret.appendFrom(rightValue);
			Java.y getField = new Java.y(outRecord.getExpression(), "getField", new Java.an(memberAccess.getFieldId()));
			ret.addStatement(new Java.ca(new Java.y(getField, "setValue", rightValue.getExpression())));
			Java.y value = new Java.y(getField, "getValue");
			// return the field value
			ret.setExpression(wrapJavaValue(assignment.getType(), value));
		}
	}
	
	private Java.y copyByNameCall(TLFunctionCallContext context, Java.by target, Java.by source) {
        Java.y copy;
        // if context for record field call is present, then call extended version of copy
        // with call context
        if (context != null) {
        	// call extended version of this method with function call context as first parameter
        	Java.br contextReference = new Java.br(
        			new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME),
        			new Java.an(context.getIndex())
        	);
            // With a call context the library's copyByName is used. Without one, fields are copied
            // by position, so source and target layouts must match field for field.
            copy = new Java.y(new Java.ax(context.getLibClassName().split("\\.")), "copyByName", contextReference, target, source);
        } else {
            copy = new Java.y(target, "copyFieldsByPosition", source);
        }
        return copy;
	}
	
	/**
	 * The right operand's statements go inside a conditional so they run only when the left
	 * operand is true, which keeps the short-circuit of &&. The left operand's statements always
	 * run.
	 */
	private ExpressionResult convertAnd(CLVFAnd and) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult left = convertExpression((SimpleNode) and.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) and.jjtGetChild(1), true);

		if (right.getStatements().isEmpty()) {
			// generate normal && expression without side-effect statements
			ret.appendFrom(left);
			ret.setExpression(new Java.av(left.getExpression(), "&&", right.getExpression()));
		} else {
			// right operand statements must run only when left operand is true:
			// tmp = a; if (tmp) { tmp = b; }
			ret.appendFrom(left);
			ExpressionResult andHelper = createTempVarDecl(TLTypePrimitive.BOOLEAN, false);
			ret.addAllStatements(andHelper.getStatements());
			
			// use temp variable as expression condition
			ret.addStatement(new Java.ca(new Java.ay(andHelper.getLValue(), "=", left.getExpression())));
			
			// create if branch
			Java.bl block = new Java.bl();
			// flush statements from right statement into true block
			block.a(right.getStatements());
			block.a(new Java.ca(new Java.ay(andHelper.getLValue(), "=", right.getExpression())));
			// and add if statement
			ret.addStatement(new Java.bn(andHelper.getExpression(), block, null));
			
			// return helper variable as final value
			ret.setExpression(andHelper.getExpression());
		}
		return ret;
	}

	/**
	 * Mirror of convertAnd: the right operand's statements run only when the left operand is
	 * false, which keeps the short-circuit of ||.
	 */
	private ExpressionResult convertOr(CLVFOr or) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult left = convertExpression((SimpleNode) or.jjtGetChild(0), true);
		ExpressionResult right = convertExpression((SimpleNode) or.jjtGetChild(1), true);
		
		if (right.getStatements().isEmpty()) {
			// generate normal || expression without side-effect statements
			ret.appendFrom(left);
			ret.setExpression(new Java.av(left.getExpression(), "||", right.getExpression()));
		} else {
			// right operand statements must run only when left operand is false:
			// tmp = a; if (!tmp) { tmp = b; }
			ret.appendFrom(left);
			ExpressionResult orHelper = createTempVarDecl(TLTypePrimitive.BOOLEAN, false);
			ret.addAllStatements(orHelper.getStatements());
			
			// use temp variable as expression condition
			ret.addStatement(new Java.ca(new Java.ay(orHelper.getLValue(), "=", left.getExpression())));
			
			// create if branch
			Java.bl block = new Java.bl();
			// flush statements from right statement into false block
			block.a(right.getStatements());
			block.a(new Java.ca(new Java.ay(orHelper.getLValue(), "=", right.getExpression())));
			// and add if statement
			ret.addStatement(new Java.bn(new Java.aj("!", orHelper.getExpression()), block, null));
			
			// return helper variable as final value
			ret.setExpression(orHelper.getExpression());
		}
		return ret;
	}

	/*
	 * TL CONDITIONAL EXPRESSION: expr1 ? expr2 : expr3
	 */
	private ExpressionResult convertConditional(CLVFConditionalExpression cond) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult bool = convertExpression((SimpleNode) cond.jjtGetChild(0), true);
		// condition is allowed to produce side-effect statements
		ret.appendFrom(bool);
		ExpressionResult inlineIf = createTempVarDecl(cond.getType(), false);
		ret.appendFrom(inlineIf);

		ExpressionResult branchL = convertExpression((SimpleNode) cond.jjtGetChild(1), true);
		ExpressionResult branchR = convertExpression((SimpleNode) cond.jjtGetChild(2), true);
		Java.bl trueBlock = new Java.bl();
		// flush statements of true branch into true block
		trueBlock.a(branchL.getStatements());
		trueBlock.a(new Java.ca(new Java.ay(inlineIf.getLValue(), "=", branchL.getExpression())));
		Java.bl falseBlock = new Java.bl();
		// flush statements of false branch into false block
		falseBlock.a(branchR.getStatements());
		falseBlock.a(new Java.ca(new Java.ay(inlineIf.getLValue(), "=", branchR.getExpression())));
		Java.bn ifStmt = new Java.bn(bool.getExpression(), trueBlock, falseBlock);
		ret.addStatement(ifStmt);

		ret.setExpression(inlineIf.getExpression());
		return ret;
	}

	private ExpressionResult rejectConditionalFail(CLVFConditionalFailExpression cond) {
		throw new CannotBuildASTException("'Conditional fail expression' (expr1 : expr2) is not currently supported in compile mode. Please switch to interpreted mode or do not use this construct.");
	}

	/*
	 * TL date field constant
	 */
	private ExpressionResult convertDateField(CLVFDateField field) {
		ExpressionResult ret = new ExpressionResult();
		TLType.TLDateField dateField = (TLType.TLDateField) field.getType();
		// Refers to the DateFieldEnum constant by its name, so the generated code depends on that
		// enum keeping the name.
		ret.setExpression(new Java.ab(new Java.ax(new String[] { "org", "aldetec", "ctl", "data", DateFieldEnum.class.getSimpleName() }), ((DateFieldEnum) dateField.getSymbol()).name()));
		return ret;
	}
	
	/*
	 * TL postfix ++ and -- operators
	 */
	private ExpressionResult convertPostfix(CLVFPostfixExpression postfix, boolean needsValue) {		
		SimpleNode lvalueNode = (SimpleNode) postfix.jjtGetChild(0);
		ExpressionResult lvalue = convertExpression(lvalueNode, true);

		ExpressionResult ret = new ExpressionResult();
		// add preparatory statements
		ret.appendFrom(lvalue);
		
		// Operator 52 selects increment. "++".substring(1) gives "+", used below as `tmp + 1` for
		// record fields.
		String infixMethod = postfix.getOperator() == 52 ? "add" : "subtract";
		String op = postfix.getOperator() == 52 ? "++" : "--";

		if (postfix.getType().isDecimal()) {
			// remember the value before the update
			ExpressionResult tmp = createTempVarDecl(postfix.getType(), false);
			ret.appendFrom(tmp);
			
			ret.addStatement(new Java.ca(new Java.ay(tmp.getLValue(), "=", lvalue.getExpression())));
			Java.y increment = new Java.y(
					tmp.getExpression(),
					infixMethod,
					new Java.ab(
							new Java.ax(new String[] { "java", "math", "BigDecimal" }),
							"ONE"
					),
					new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })
			);
			// store updated value
			if (lvalueNode.getId() == 22) {
				ret.addStatement(setMemberField((CLVFMemberAccessExpression) lvalueNode, increment));
			} else if (lvalueNode.getId() == 34) {
				ret.addStatement(setRecordField((CLVFFieldAccessExpression) lvalueNode, increment));
			} else {
				ret.addStatement(new Java.ca(new Java.ay(lvalue.getLValue(), "=", increment)));
			}
			if (needsValue) {
				// value of postfix expression is value before increment or decrement
				ret.setExpression(tmp.getExpression());
			}

		} else {
			if (lvalueNode.getId() != 22 && lvalueNode.getId() != 34) {
				// simple case when lvalue is a variable
				Java.cg increment = new Java.cg(lvalue.getLValue(), op);
				if (needsValue) {
					ret.setExpression(increment);
				} else {
					ret.addStatement(new Java.ca(increment));
				}
			} else {
				// record fields are updated through setValue
				ExpressionResult tmp = createTempVarDecl(postfix.getType(), false);
				ret.appendFrom(tmp);
				
				ret.addStatement(new Java.ca(new Java.ay(tmp.getLValue(), "=", lvalue.getExpression())));
				if (lvalueNode.getId() == 22) {
					ret.addStatement(setMemberField((CLVFMemberAccessExpression) lvalueNode, new Java.av(tmp.getExpression(), op.substring(1), new Java.an(1))));
				} else if (lvalueNode.getId() == 34) {
					ret.addStatement(setRecordField((CLVFFieldAccessExpression) lvalueNode, new Java.av(tmp.getExpression(), op.substring(1), new Java.an(1))));
				}
				if (needsValue) {
					// value of postfix expression is value before increment or decrement
					ret.setExpression(tmp.getExpression());
				}
			}
		}
		return ret;
	}

	private Java.ca setMemberField(CLVFMemberAccessExpression member, Java.by value) {
		// single pattern setValue() for all java complex as well as primitive types
		ExpressionResult var = convertExpression((SimpleNode) member.jjtGetChild(0), true);
		Java.y updateValue = new Java.y(var.getExpression(), "getField", new Java.an(member.getFieldId()));
		Java.y setValue = new Java.y(updateValue, "setValue", value);
		// statements produced by the record expression are not added
		return new Java.ca(setValue);
	}
	
	private Java.ca setRecordField(CLVFFieldAccessExpression field, Java.by increment) {
		// expression of L-value record field
		Java.an id = new Java.an(field.getRecordId());
		Java.y get = new Java.y(null, field.isOutput() ? "getOutputRecord" : "getInputRecord", id);		
		// single pattern setValue() for all java complex as well as primitive types
		Java.y getField = new Java.y(get, "getField", new Java.an(field.getFieldId()));
		// update field value with increment
		Java.y set = new Java.y(getField, "setValue", increment);
		return new Java.ca(set);
	}
	
	/*
	 * converts literal value into Java expression
	 */
	private ExpressionResult convertLiteral(CLVFLiteral literal) {
		ExpressionResult ret = new ExpressionResult();
		TLType type = literal.getType();
		if (type.isDate()) {
			// for dates generate new instance of Date constructor with value as date long miliseconds
			ret.setExpression(new Java.k(convertType(literal.getType()), new Java.an(((Date) literal.getValue()).getTime())));
		} else if (type.isDecimal()) {
			// decimals are converted to new Java's BigDecimal with passed literal value
			ret.setExpression(new Java.k(convertType(literal.getType()), new Java.an(((BigDecimal) literal.getValue()).toString())));
		} else {
			// other literals are used directly
			ret.setExpression(new Java.an(literal.getValue()));
		}
		return ret;
	}

	/*
	 * converts TL list declaration into Java
	 */
	private ExpressionResult convertListLiteral(CLVFListOfLiterals literal) {
		Java.by[] exprs = new Java.by[literal.jjtGetNumChildren()];
		ExpressionResult ret = new ExpressionResult();
		for (int i = 0; i < literal.jjtGetNumChildren(); i++) {
			ExpressionResult result = convertExpression((SimpleNode) literal.jjtGetChild(i), true);
			ret.addAllStatements(result.getStatements());	
			exprs[i] = result.getExpression();
		}
		// new Java's list with passed arguments as initial content
		ret.setExpression(new Java.y(new Java.ax(new String[] { "CTLUtils" }), "createList", exprs));
		return ret;
	}

	/*
	 * regex operators are handled separately from other comparisons
	 */
	private ExpressionResult convertComparison(CLVFComparison comparison) {
		switch (comparison.getOperator()) {
		case 45:
		case 46:
			return convertRegexComparison(comparison);
		default:
			return convertOperatorComparison(comparison);
		}
	}
	
	private ExpressionResult convertRegexComparison(CLVFComparison comparison) {
		
		ExpressionResult ret = new ExpressionResult();
		
		ExpressionResult leftStmt = convertExpression((SimpleNode) comparison.jjtGetChild(0), true);
		ExpressionResult rightStmt = convertExpression((SimpleNode) comparison.jjtGetChild(1), true);
		ret.appendFrom(leftStmt);
		ret.appendFrom(rightStmt);

		String methodName;
		// Must be non-null, because its index selects the call context.
		TLFunctionCallContext context = comparison.getComparisonContext();
		// find function call method
		switch (comparison.getOperator()) {
		case 45:
			methodName = "matches";
			break;
		case 46:
			methodName = "containsMatch";
			break;
		default:
			throw new IllegalArgumentException("Unknown regex operator");
		}
		// generate call context parameter
        Java.br contextReference = new Java.br(
        		new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME),
                new Java.an(context.getIndex())
        );
		// generate call expression
		ret.setExpression(
			new Java.y(new Java.ax(context.getLibClassName().split("\\.")), methodName, contextReference,
			        leftStmt.getExpression(), rightStmt.getExpression())
		);
		return ret;
	}

	private ExpressionResult convertIn(CLVFInFunction comparison) {
		ExpressionResult ret = new ExpressionResult();
		
		SimpleNode leftNode = (SimpleNode) comparison.jjtGetChild(0).jjtGetChild(0);
		SimpleNode rightNode = (SimpleNode) comparison.jjtGetChild(0).jjtGetChild(1);
		
		ExpressionResult leftStmt = convertExpression(leftNode, true);
		ExpressionResult rightStmt = convertExpression(rightNode, true);
		ret.appendFrom(leftStmt);
		ret.appendFrom(rightStmt);

		// list contains, map contains key
		String containsMethod = rightNode.getType().isList() ? "contains" : "containsKey";
		ret.setExpression(new Java.y(rightStmt.getExpression(), containsMethod, leftStmt.getExpression()));
		return ret;
	}
	
	/*
	 * comparison operators with boolean result, those are ==,!=,>,<,<=,>=
	 */
	private ExpressionResult convertOperatorComparison(CLVFComparison comparison) {
		SimpleNode leftNode = (SimpleNode) comparison.jjtGetChild(0);
		SimpleNode rightNode = (SimpleNode) comparison.jjtGetChild(1);

		// check for null constant
		boolean leftIsNull = leftNode.getType().isNull();
		boolean rightIsNull = rightNode.getType().isNull();
		
		String opString = TLUtils.operatorToString(comparison.getOperator());
		// extra flag passed to CTLUtils.compare for operators 39 and 40
		boolean reverseOrder = comparison.getOperator() == 39 || comparison.getOperator() == 40;
		
		// Checked before the operands are converted, so an unknown operator fails before any
		// statements are produced.
		if (opString == null) {
			throw new CannotBuildASTException("Unknown arithmetic operator: " + comparison.getOperator());
		}

		ExpressionResult ret = new ExpressionResult();
		
		ExpressionResult left = convertExpression(leftNode, true);
		ExpressionResult right = convertExpression(rightNode, true);
		ret.appendFrom(left);
		ret.appendFrom(right);

		if (leftIsNull || rightIsNull) {
			// where either operand is null constant the Java operator is used directly
			ret.setExpression(new Java.av(left.getExpression(), opString, right.getExpression()));
		} else {
			// compare values with CTLUtils.compare and test the result against 0
	        ret.setExpression(new Java.av(
	        		new Java.y(new Java.ax(new String[] { "CTLUtils" }), "compare",
	        				left.getExpression(), right.getExpression(), new Java.an(reverseOrder)
	        		),
	        		opString, new Java.an(0)));
		} 
		return ret;
	}
	
	/*
	 * Used as R/L-value or function argument, just use name of variable to reference it
	 */
	private ExpressionResult convertIdentifier(CLVFIdentifier ident) {
		ExpressionResult ret = new ExpressionResult();
		// var name is used directly
		ret.setExpression(new Java.ax(new String[] { ident.getName() }));
		return ret;
	}

	/*
	 * isnull function
	 */
	private ExpressionResult convertIsNull(CLVFIsNullNode node) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult check = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(0), true);
		ret.appendFrom(check);
		ret.setExpression(new Java.av(check.getExpression(), "==", new Java.an(null)));
		return ret;
	}

	/*
	 * nvl function
	 */
	private ExpressionResult convertNvl(CLVFNVLNode node) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult expr = createTempVarDecl(node.getType(), false);
		ret.appendFrom(expr);

		ExpressionResult check = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(0), true);
		ret.appendFrom(check);
		ret.addStatement(new Java.ca(new Java.ay(expr.getLValue(), "=", check.getExpression())));
		
		ExpressionResult value = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(1), true);
		Java.bl block = new Java.bl();
		block.a(value.getStatements());
		block.a(new Java.ca(new Java.ay(expr.getLValue(), "=", value.getExpression())));
		// The fallback and its statements run only when the first value is null.
		Java.bn ifStmt = new Java.bn(new Java.av(expr.getExpression(), "==", new Java.an(null)), block, null);
		ret.addStatement(ifStmt);

		ret.setExpression(expr.getExpression());
		return ret;
	}

	/*
	 * nvl2 function
	 */
	private ExpressionResult convertNvl2(CLVFNVL2Node node) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult expr = createTempVarDecl(node.getType(), false);
		ret.appendFrom(expr);

		ExpressionResult check = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(0), true);
		ret.appendFrom(check);
		// generate assignment to temp variable
		ret.addStatement(new Java.ca(new Java.ay(expr.getLValue(), "=", check.getExpression())));

		// the value if condition is not null
		ExpressionResult valueTrue = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(1), true);
		Java.bl trueBlock = new Java.bl();
		// flush all statements produced as part of valueTrue expression
		trueBlock.a(valueTrue.getStatements());
		trueBlock.a(new Java.ca(new Java.ay(expr.getLValue(), "=", valueTrue.getExpression())));

		// the value if condition is null
		ExpressionResult valueFalse = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(2), true);
		Java.bl falseBlock = new Java.bl();
		// flush all statements produced as part of valueFalse expression
		falseBlock.a(valueFalse.getStatements());
		falseBlock.a(new Java.ca(new Java.ay(expr.getLValue(), "=", valueFalse.getExpression())));

		// finally glue everything together
		Java.bn ifStmt = new Java.bn(new Java.av(expr.getExpression(), "!=", new Java.an(null)), trueBlock, falseBlock);
		ret.addStatement(ifStmt);
		
		// return temp variable as final value
		ret.setExpression(expr.getExpression());
		return ret;
	}

	private ExpressionResult convertIif(CLVFIIfNode node) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult bool = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(0), true);
		ret.appendFrom(bool);
		ExpressionResult iif = createTempVarDecl(node.getType(), false);
		ret.appendFrom(iif);

		ExpressionResult trueValue = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(1), true);
		ExpressionResult falseValue = convertExpression((SimpleNode) node.jjtGetChild(0).jjtGetChild(2), true);
		Java.bl trueBlock = new Java.bl();
		trueBlock.a(trueValue.getStatements());
		trueBlock.a(new Java.ca(new Java.ay(iif.getLValue(), "=", trueValue.getExpression())));
		Java.bl falseBlock = new Java.bl();
		falseBlock.a(falseValue.getStatements());
		falseBlock.a(new Java.ca(new Java.ay(iif.getLValue(), "=", falseValue.getExpression())));
		Java.bn ifStmt = new Java.bn(bool.getExpression(), trueBlock, falseBlock);
		ret.addStatement(ifStmt);
		
		ret.setExpression(iif.getExpression());
		return ret;
	}

	private ExpressionResult convertFieldAccess(CLVFFieldAccessExpression field) {
		ExpressionResult ret = new ExpressionResult();
		// expression of L/R value record field
		Java.an id = new Java.an(field.getRecordId());
		Java.y get = new Java.y(null, field.isOutput() ? "getOutputRecord" : "getInputRecord", id);
		
		if (field.isWildcard()) {
			// just return the record for given edge
			ret.setExpression(get);
		} else {
			// get record's field
			Java.y getField = new Java.y(get, "getField", new Java.an(field.getFieldId()));
			Java.y getValue = new Java.y(getField, "getValue");
			ret.setExpression(wrapJavaValue(field.getType(), getValue));
		}

		return ret;
	}

	/*
	 * converts field value into the Java type representing given TL type
	 */
	private Java.by wrapJavaValue(TLType type, Java.by getValue) {
		Java.by ret = null;
		if (type.isDecimal()) {
			// convert value from Decimal to BigDecimal
			Java.bw inner = new Java.bw(new Java.ck("org", "aldetec", "data", "primitive", "Decimal"), getValue);
			ret = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "toBigDecimal", inner);
		} else if (type.isString()) {
			// convert value to String
			ret = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "toString", getValue);
		} else if (type.isList()) {
			TLType eleType = ((TLType.TLTypeList) type).getElementType();
			Java.ak elementClass = new Java.ak(convertType(eleType));
			Java.y list = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "toList", getValue, elementClass);
			// The converted collection is cast to the interface type (List or Map) used for TL
			// variables.
			ret = new Java.bw(convertType(type, false), list);
		} else if (type.isMap()) {
			TLType valueType = ((TLType.TLTypeMap) type).getValueType();
			
			Java.ak valueClass = new Java.ak(convertType(valueType));
			Java.y map = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "toMap", getValue, valueClass);
			ret = new Java.bw(convertType(type, false), map);
		} else {
			// for other types just cast to corresponding class
			ret = new Java.bw(convertType(type, false), getValue);
		}
		return ret;
	}
	
	/*
	 * Create wrapper expression around object representing original value
	 */
	private ExpressionResult convertCast(CastNode cast) {

		ExpressionResult value = convertExpression((SimpleNode) cast.jjtGetChild(0), true);
		
		ExpressionResult ret = new ExpressionResult();
		ret.appendFrom(value);
		if (cast.getToType().isList()) {
			// The cast wraps the single value in a new list, e.g. 5 becomes [5].
			ExpressionResult tmp = createTempVarDecl(cast.getToType(), true);
			// add temp variable init statements
			ret.appendFrom(tmp);
			// add single value to list
			ret.addStatement(new Java.ca(new Java.y(tmp.getExpression(), "add", value.getExpression())));
			// return temp variable
			ret.setExpression(tmp.getExpression());
		} else if (cast.getToType().isString()) {
			// преобразуем выражение в строку - используем перегруженный String.valueOf(Object obj) 
			ret.setExpression(new Java.y(new Java.ax(new String[] { "java", "lang", "String" }), "valueOf", value.getExpression()));
		} else if (cast.getToType().isLong()) {
			// The value is widened to long before boxing, e.g. an int 3 gives 3L.
			ret.setExpression(
					new Java.y(new Java.y(
							new Java.ck("java", "lang", "Long"), "valueOf", value.getExpression()
					), "longValue")
			);
		} else if (cast.getToType().isDouble()) {
			ret.setExpression(
					new Java.y(new Java.y(
							new Java.ck("java", "lang", "Double"), "valueOf", value.getExpression()
					), "doubleValue")
			);
		} else if (cast.getToType().isDecimal()) {
			ret.setExpression(new Java.k(convertType(cast.getToType()), value.getExpression(), new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" })));
		} else {
			throw new CannotBuildASTException("Unknown type cast from '" + cast.getFromType().name() + "' to '" +
					cast.getToType().name());
		}
		return ret;
	}
	
	private ExpressionResult convertFunctionCall(CLVFFunctionCall functionCall, boolean needsValue) {
		ExpressionResult ret = new ExpressionResult();
		
		Node params = functionCall.jjtGetChild(0);

		int numArgs = params.jjtGetNumChildren();
		boolean externalFunction = functionCall.isExternal();
		// External calls get the call context as an extra first argument: f(a, b) becomes
		// lib.f(context[idx], a, b), an array of length 3.
		Java.by[] args = new Java.by[externalFunction ? numArgs + 1 : numArgs];
		
		// for external function first argument is call context
		if (externalFunction) {
        	Java.br contextReference = new Java.br(
        		new Java.ab(new Java.cd(), FUNCTION_CALL_CONTEXT_NAME),
        		new Java.an(functionCall.getFunctionCallContext().getIndex())
        	);
			args[0] = contextReference;
		}
		
		for (int i = 0; i < numArgs; i++) {
			final SimpleNode param = (SimpleNode) params.jjtGetChild(i);
			// evaluate all parameters in a loop, parameters can produce preparatory statements
			ExpressionResult expr = convertExpression(param, true);
			ret.appendFrom(expr);
			args[externalFunction ? i + 1 : i] = expr.getExpression();
		}
		
		Java.y call = null;
		if (functionCall.isExternal()) {
			// call static function of the library class
			String libraryClassName = functionCall.getExternalFunction().getLibrary().getLibraryClassName();
			call = new Java.y(new Java.ax(libraryClassName.split("\\.")), functionCall.getName(), args);
		} else {
			// call method of the generated class
			call = new Java.y(null, functionCall.getName(), args);
		}
		
		if (needsValue) {
			ret.setExpression(call);
		} else {
			ret.addStatement(new Java.ca(call));
		}
		return ret;
	}

	private ExpressionResult convertPrintErr(CLVFPrintErrNode printErr) {
		ExpressionResult ret = new ExpressionResult();
		ExpressionResult stmt = convertExpression((SimpleNode) printErr.jjtGetChild(0).jjtGetChild(0), true);
		// preparatory statements
		ret.appendFrom(stmt);
		// System.err.println(..)
		Java.y ctlToString = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "toOutputString", stmt.getExpression()); 
		Java.y print = new Java.y(new Java.ab(new Java.ax(new String[] { "System" }), "err"), "println", ctlToString);
		ret.addStatement(new Java.ca(print));
		return ret;
	}

	private ExpressionResult convertRaiseError(CLVFRaiseErrorNode errorNode) {
		ExpressionResult ret = new ExpressionResult();
		// evaluate parameter expression
		ExpressionResult paramExpr = convertExpression((SimpleNode) errorNode.jjtGetChild(0).jjtGetChild(0), true);
		// add statements for parameter expr itself
		ret.appendFrom(paramExpr);
		// store parameter expression in temp var
		ExpressionResult tmpVar = createTempVarDecl(TLTypePrimitive.STRING, false);
		ret.addAllStatements(tmpVar.getStatements());
		// The message sits in a temp so the null test and the message text evaluate it only once.
		// raiseError(null) gives "Exception raised by user: no message".
		Java.ay assign = new Java.ay(tmpVar.getLValue(), "=", paramExpr.getExpression());
		ret.addStatement(new Java.ca(assign));
		// create new runtime exception object with custom text
		Java.av message = new Java.av(new Java.an("Exception raised by user: "), "+",
				new Java.w(new Java.av(tmpVar.getExpression(), "!=", new Java.an(null)), tmpVar.getExpression(), new Java.an("no message"))		
		);
		Java.q thrw = new Java.q(
				new Java.k(new Java.ck(TransformLangExecutorRuntimeException.class.getName().split("\\.")),
						message)
		);
		ret.addStatement(thrw);
		return ret;
	}

	private ExpressionResult convertPrintLog(CLVFPrintLogNode print) {
		ExpressionResult ret = new ExpressionResult();
		// logger method name
		String loggerType = null;
		// offset of parameter
		int paramOffset = 0;
		// first argument can specify the log level
		if (((CLVFArguments) print.jjtGetChild(0)).jjtGetNumChildren() == 2) {
			// offset of parameter expression in arguments set
			paramOffset = 1;
			TLType.TLLogLevel level = (TLType.TLLogLevel) ((SimpleNode) ((CLVFArguments) print.jjtGetChild(0)).jjtGetChild(0)).getType();
			// find actual logger method name
			switch ((LogLevelEnum) level.getSymbol()) {
			case DEBUG: 
				loggerType = "debug";
				break;
			case ERROR:
				loggerType = "error";
				break;
			case FATAL:
				loggerType = "fatal";
				break;
			case INFO:
				loggerType = "info";
				break;
			case TRACE:
				loggerType = "trace";
				break;
			case WARN:
				loggerType = "warn";
				break; 
			default:
				break;
			}
		} else {
			loggerType = "info";
		}
		// convert message expression
		ExpressionResult paramExpr = convertExpression((SimpleNode) print.jjtGetChild(0).jjtGetChild(paramOffset), true);
		// add message preparatory statements
		ret.appendFrom(paramExpr);
		// call the graph logger
    	Java.y loggerGet = new Java.y(new Java.y(null, "getGraph"), "getLogger");
		Java.y loggerCall = new Java.y(loggerGet, loggerType, paramExpr.getExpression());
		ret.addStatement(new Java.ca(loggerCall));
		return ret;
	}

	
	private ExpressionResult convertSequence(CLVFSequenceNode sequence, boolean needsValue) {
		ExpressionResult ret = new ExpressionResult();
		Java.by sequenceRef = sequenceRefs.get(sequence.getSequenceName());
		if (sequenceRef == null) {
			// no sequence reference for this sequence - create a class field for it
			String varName = "sequence_" + sequence.getLine() + "_" + sequence.getColumn();
			Java.ce field = new Java.ce(varName, 0, null);
			Java.bc var = new Java.bc("Sequence " + sequence.getSequenceName(), Modifier.PRIVATE, new Java.ck("org", "aldetec", "data", "sequence", "Sequence"), field);
	
			// Make the field a class member
			topLevelClass.a(var);
			
			// create field reference in outer scope
			Java.ab fieldRef = new Java.ab(new Java.cd(), varName);
			
			// get sequence from graph by its ID
			Java.y graph = new Java.y(null, "getGraph");
			Java.y get = new Java.y(graph, "getSequence", new Java.an(sequence.getSequence().getId()));

			Java.ay assign = new Java.ay(fieldRef, "=", get);
	        // put this assignment into global scope
			globalScope.f.a(new Java.ca(assign));
			// and now store reference for future use
			sequenceRefs.put(sequence.getSequenceName(), fieldRef);
			sequenceRef = fieldRef;
		}
		
		switch (sequence.opType) {
		case 0:
			// get next sequence value
	        String methodName = null;
	        if (sequence.getType().isInteger()) {
	        	methodName = "nextValueInt";
	        } else if (sequence.getType().isLong()) {
	        	methodName = "nextValueLong";
	        } else if (sequence.getType().isString()) {
	        	methodName = "nextValueString";
	        }
	        Java.y call = new Java.y(sequenceRef, methodName);
	        if (needsValue) {
	        	ret.setExpression(call);
	        } else {
	        	ret.addStatement(new Java.ca(call));
	        }
			break;
		case 1:
			// get current sequence value
			methodName = null;
	        if (sequence.getType().isInteger()) {
	        	methodName = "currentValueInt";
	        } else if (sequence.getType().isLong()) {
	        	methodName = "currentValueLong";
	        } else if (sequence.getType().isString()) {
	        	methodName = "currentValueString";
	        }
	        call = new Java.y(sequenceRef, methodName);
	        if (needsValue) {
	        	ret.setExpression(call);
	        } else {
	        	ret.addStatement(new Java.ca(call));
	        }
			break;
		case 2:
			// reset sequence
			ret.addStatement(new Java.ca(new Java.y(sequenceRef, "resetValue")));
			break;
		default:
			throw new TransformLangExecutorRuntimeException("Illegal operation for sequence: " + " '" + sequence.opType + "'");
		}
		return ret;
	}

	private ExpressionResult convertLookup(CLVFLookupNode lookup, boolean needsValue) {
		ExpressionResult ret = new ExpressionResult();
		LookupRefs ref = lookupRefs.get(lookup.getLookupName());
		if (ref == null) {
			if (lookup.getLookupTable() instanceof DBLookupTable) {
				// Rejected before any field is created, so nothing is half-registered.
				throw new CannotBuildASTException("Database lookup tables (DBLookupTable) are not not currently supported in compile mode. Please switch to interpreted mode or do not use this type of lookup table.");
			}
			// no lookup reference for this lookup table - create new one
			ref = new LookupRefs();
			
			// first reference to lookup table
			String varName = "lookupTable_" + lookup.getLine() + "_" + lookup.getColumn();
			// declaration of java member representing lookup table
			Java.ce field = new Java.ce(varName, 0, null);
			Java.bc var = new Java.bc("Lookup " + lookup.getLookupName(), Modifier.PRIVATE, new Java.ck("org", "aldetec", "data", "lookup", "LookupTable"), field);
	
			// Make the field a class member
			topLevelClass.a(var);
			
			// create field reference which represents lookup table object in outer scope
			ref.tableRef = new Java.ab(new Java.cd(), varName);
			
			// get lookup table from graph by its ID
			Java.y graph = new Java.y(null, "getGraph");
			Java.by get = new Java.y(graph, "getLookupTable", new Java.an(lookup.getLookupTable().getId()));

			// assign table instance to created field
			Java.ay assign = new Java.ay(ref.tableRef, "=", get);
	        // put this assignment into global scope
			globalScope.f.a(new Java.ca(assign));
			
			// initialize lookup table object if not already initialized
	        Java.bn if_ = new Java.bn(
	        		new Java.aj("!", new Java.y(ref.tableRef, "isInitialized")),
	            	new Java.ca(new Java.y(ref.tableRef, "init")),
	            	null);
	        globalScope.f.a(if_);

	    	// create reference to record containing key data for lookup into table
			varName = "lookupRecord_" + lookup.getLine() + "_" + lookup.getColumn();
			field = new Java.ce(varName, 0, null);
			var = new Java.bc("DataRecord for table " + lookup.getLookupName(), Modifier.PRIVATE, new Java.ck("org", "aldetec", "data", "DataRecord"), field);
	
			// Make the field a class member
			topLevelClass.a(var);
			
			// create field reference which represents key record in outer scope
			ref.recordRef = new Java.ab(new Java.cd(), varName);
			
			// create key record from key metadata of the lookup table
			get = new Java.y(ref.tableRef, "getKeyMetadata");
			// The key record is built from the table's key metadata and must be assigned before
			// the lookup below is created from it.
			get = new Java.k(new Java.ck("org", "aldetec", "data", "DataRecord"), get);
			assign = new Java.ay(ref.recordRef, "=", get);
	        // put this assignment into global scope
			globalScope.f.a(new Java.ca(assign));

			// initialize key data record
			get = new Java.y(ref.recordRef, "init");
	        globalScope.f.a(new Java.ca(get));

	    	// create reference to lookup object for given lookup table
			varName = "lookup_" + lookup.getLine() + "_" + lookup.getColumn();
			field = new Java.ce(varName, 0, null);
			var = new Java.bc("Lookup object for table " + lookup.getLookupName(), Modifier.PRIVATE, new Java.ck("org", "aldetec", "data", "lookup", "Lookup"), field);
	
			// Make the field a class member
			topLevelClass.a(var);
			
			// create field reference which represents lookup object in outer scope
			ref.lookupRef = new Java.ab(new Java.cd(), varName);

			// CTLUtils.createRecordKey(metadata)
			get = new Java.y(ref.tableRef, "getKeyMetadata");
	        get = new Java.y(new Java.ax(new String[] { "CTLUtils" }), "createRecordKey", get);
			// The lookup is tied to the key record, so later setValue calls on that record act as
			// the search key.
			get = new Java.y(ref.tableRef, "createLookup", get, ref.recordRef);
			assign = new Java.ay(ref.lookupRef, "=", get);
	        // put this assignment into global scope
			globalScope.f.a(new Java.ca(assign));

			// All lookups on one table name share these fields. A new get() call replaces the
			// result set an earlier next() chain was reading.
			lookupRefs.put(lookup.getLookupName(), ref);
		}
		
		switch (lookup.getOperation()) {
		case 0: {
			// set key values, seek and return first found record
			CLVFArguments args = (CLVFArguments) lookup.jjtGetChild(0);
			// Argument i sets key field i, so the argument order must match the key field order.
			for (int i = 0; i < args.jjtGetNumChildren(); i++) {
				ExpressionResult expr = convertExpression((SimpleNode) args.jjtGetChild(i), true);
				ret.appendFrom(expr);
		        ret.addStatement(new Java.ca(
		        		new Java.y(new Java.y(ref.recordRef, "getField", new Java.an(i)), "setValue", expr.getExpression()))
		        );
			}
			
	        ret.addStatement(new Java.ca(new Java.y(ref.lookupRef, "seek")));
			
			// Yields null when no record matched.
			ret.setExpression(new Java.w(new Java.y(ref.lookupRef, "hasNext"), new Java.y(ref.lookupRef, "next"), new Java.an(null)));

	        break;
		}
		case 1:
			// next found record
			ret.setExpression(new Java.w(new Java.y(ref.lookupRef, "hasNext"), new Java.y(ref.lookupRef, "next"), new Java.an(null)));
	        break;
		case 2: {
			// set key values, seek and return number of found records
			CLVFArguments args = (CLVFArguments) lookup.jjtGetChild(0);
			for (int i = 0; i < args.jjtGetNumChildren(); i++) {
				ExpressionResult expr = convertExpression((SimpleNode) args.jjtGetChild(i), true);
				ret.appendFrom(expr);
		        ret.addStatement(new Java.ca(
		        		new Java.y(new Java.y(ref.recordRef, "getField", new Java.an(i)), "setValue", expr.getExpression()))
		        );
			}
			
	        ret.addStatement(new Java.ca(new Java.y(ref.lookupRef, "seek")));

			ret.setExpression(new Java.y(ref.lookupRef, "getNumFound"));
	        break;
		}
		case 3: {
			// table.put(value)
			ExpressionResult expr = convertExpression((SimpleNode) lookup.jjtGetChild(0).jjtGetChild(0), true);
			ret.appendFrom(expr);
			Java.y put = new Java.y(ref.tableRef, "put", expr.getExpression());
			if (needsValue) {
				ret.setExpression(put);
			} else {
				ret.addStatement(new Java.ca(put));
			}
			break;
		}
		default:
			break;
		}
		return ret;
	}

	private ExpressionResult convertMemberAccess(CLVFMemberAccessExpression ctlMember) {
		SimpleNode ctlInstance = (SimpleNode) ctlMember.jjtGetChild(0);
		ExpressionResult ret = null;
		// dictionary entry
		if (ctlInstance.getId() == 54) {
			ret = new ExpressionResult();
			Java.y dict = new Java.y(new Java.y(null, "getGraph"), "getDictionary");
			Java.y getVal = new Java.y(dict, "getValue", new Java.an(ctlMember.getName()));
			ret.setExpression(new Java.bw(convertType(ctlMember.getType(), false), getVal));
			return ret;
		}
		ExpressionResult root = convertExpression((SimpleNode) ctlMember.jjtGetChild(0), true);
		if (ctlMember.isWildcard()) {
			// wildcard access returns the record itself
			return root;
		}
		// get record's field
		Java.y getField = new Java.y(root.getExpression(), "getField", new Java.an(ctlMember.getFieldId()));
		Java.y getValue = new Java.y(getField, "getValue");
		// The root is `hasNext() ? next() : null`. The outer hasNext() is evaluated before the
		// inner expression calls next(), so a lookup miss yields null instead of calling getField
		// on null.
		if (ctlInstance.getId() == 53) {
			LookupRefs lookupRef = lookupRefs.get(((CLVFLookupNode) ctlInstance).getLookupName());
			// lookup result is null when nothing was found
			ret = new ExpressionResult();
			ret.appendFrom(root);
			ret.setExpression(new Java.w(new Java.y(lookupRef.lookupRef, "hasNext"), wrapJavaValue(ctlMember.getType(), getValue), new Java.an(null)));
		} else {
			ret = new ExpressionResult();
			// add statements from root instance
			ret.appendFrom(root);
			ret.setExpression(wrapJavaValue(ctlMember.getType(), getValue));
		}
		return ret;
	}

	private ExpressionResult convertUnaryStatement(CLVFUnaryStatement statement, boolean needsValue) {
		
		SimpleNode operand = (SimpleNode) statement.jjtGetChild(0);
		ExpressionResult expr = convertExpression(operand, true);
		ExpressionResult ret = new ExpressionResult();
		// add preparatory statements
		ret.appendFrom(expr);
		
		Java.by operation = null;
		// should the operation be added as a statement
		boolean addStatement = true;
		// method name for decimals and operator for other types
		String infixMethod = null;
		String op = null;
		switch (statement.getOperator()) {
		case 38:
			// logical not
			operation = new Java.aj("!", expr.getExpression());
			break;
		case 47:
			// unary minus
			if (statement.getType().isDecimal()) {
				operation = new Java.y(expr.getExpression(), "negate");
			} else {
				operation = new Java.aj("-", expr.getExpression());
			}
			break;
		case 52:
			// increment
			infixMethod = "add";
			op = "++";
		// Case 52 falls through on purpose: the values it set are kept, and only an unset method
		// or operator takes the decrement default.
		case 53:
			// decrement
			infixMethod = infixMethod == null ? "subtract" : infixMethod;
			op = op == null ? "--" : op;
			if (statement.getType().isDecimal()) {
				Java.y increment = new Java.y(expr.getExpression(), infixMethod, 
						new Java.ab(new Java.ax(new String[] { "java", "math", "BigDecimal" }), "ONE"),
						new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" }));
				if (operand.getId() == 22) {
					ret.addStatement(setMemberField((CLVFMemberAccessExpression) operand, increment));
				} else if (operand.getId() == 34) {
					ret.addStatement(setRecordField((CLVFFieldAccessExpression) operand, increment));
				} else {
					// ay is used to update value of simple variable
					ret.addStatement(new Java.ca(new Java.ay(expr.getLValue(), "=", increment)));
				}
				// The prefix value is the variable or field read again after the update.
				operation = expr.getExpression();
				// doesnt need other update
				addStatement = false;
			} else {
				if (operand.getId() == 22 || operand.getId() == 34) {
					// record fields are updated through setValue
					if (operand.getId() == 22) {
						ret.addStatement(setMemberField((CLVFMemberAccessExpression) operand, new Java.av(expr.getExpression(), op.substring(1), new Java.an(1))));
					} else if (operand.getId() == 34) {
						ret.addStatement(setRecordField((CLVFFieldAccessExpression) operand, new Java.av(expr.getExpression(), op.substring(1), new Java.an(1))));
					}
					operation = expr.getExpression();
					// doesnt need other update
					addStatement = false;
				} else {
					// prefix operator on simple variable
					operation = new Java.cg(op, expr.getLValue());
				}
			}
			break;
		default:
			break;
		}
		if (needsValue) {
			ret.setExpression(operation);
		} else {
			if (addStatement) {
				ret.addStatement(new Java.ca(operation));
			}
		}
		return ret;
	}

	private ExpressionResult convertUnaryNonStatement(CLVFUnaryNonStatement statement, boolean needsValue) {
		
		SimpleNode operand = (SimpleNode) statement.jjtGetChild(0);
		ExpressionResult expr = convertExpression(operand, true);
		ExpressionResult ret = new ExpressionResult();
		// add preparatory statements
		ret.appendFrom(expr);
		
		Java.by operation = null;
		// should the operation be added as a statement
		boolean addStatement = true;
		// method name for decimals and operator for other types
		String infixMethod = null;
		String op = null;
		switch (statement.getOperator()) {
		case 38:
			// logical not
			operation = new Java.aj("!", expr.getExpression());
			break;
		case 47:
			// unary minus
			if (statement.getType().isDecimal()) {
				operation = new Java.y(expr.getExpression(), "negate");
			} else {
				operation = new Java.aj("-", expr.getExpression());
			}
			break;
		case 52:
			// increment
			infixMethod = "add";
			op = "++";
		case 53:
			// decrement
			infixMethod = infixMethod == null ? "subtract" : infixMethod;
			op = op == null ? "--" : op;
			if (statement.getType().isDecimal()) {
				Java.y increment = new Java.y(expr.getExpression(), infixMethod, 
						new Java.ab(new Java.ax(new String[] { "java", "math", "BigDecimal" }), "ONE"),
						new Java.ax(new String[] { "DECIMAL_MAX_PRECISION" }));
				if (operand.getId() == 22) {
					ret.addStatement(setMemberField((CLVFMemberAccessExpression) operand, increment));
				} else if (operand.getId() == 34) {
					ret.addStatement(setRecordField((CLVFFieldAccessExpression) operand, increment));
				} else {
					// ay is used to update value of simple variable
					ret.addStatement(new Java.ca(new Java.ay(expr.getLValue(), "=", increment)));
				}
				operation = expr.getExpression();
				// doesnt need other update
				addStatement = false;
			} else {
				if (operand.getId() == 22 || operand.getId() == 34) {
					// record fields are updated through setValue
					if (operand.getId() == 22) {
						ret.addStatement(setMemberField((CLVFMemberAccessExpression) operand, new Java.av(expr.getExpression(), op.substring(1), new Java.an(1))));
					} else {
						ret.addStatement(setRecordField((CLVFFieldAccessExpression) operand, new Java.av(expr.getExpression(), op.substring(1), new Java.an(1))));
					}
					operation = expr.getExpression();
					// doesnt need other update
					addStatement = false;
				} else {
					// prefix operator on simple variable
					operation = new Java.cg(op, expr.getLValue());
				}
			}
			break;
		default:
			break;
		}
		if (needsValue) {
			ret.setExpression(operation);
		} else {
			if (addStatement) {
				ret.addStatement(new Java.ca(operation));
			}
		}
		return ret;
	}

	/**
	 * Wraps expression that produces statements into a synthetic function
	 * that evaluates the expression and returns the result
	 */
	private Java.by wrapInSyntheticFunction(final SimpleNode expr, ExpressionResult result) {
		// collect all identifiers inside of expression subtree that has to be
		// passed as parameters to this function
		final List<CLVFIdentifier> identifiers = new LinkedList<CLVFIdentifier>();
		// Every identifier in the subtree becomes a parameter with the same name, so the synthetic
		// method sees the caller's values. Assignments inside it change only the parameter; for
		// immutable values such as numbers and strings the caller never sees them.
		expr.jjtAccept(new NavigatingVisitor() {

			public Object visit(CLVFIdentifier node, Object data) {
				identifiers.add(node);
				return null;
			}			
		}, null);
		// create function parameter list
		Java.bv[] params = new Java.bv[identifiers.size()];
		// synthetic function body
		Java.bl temporaryBody = new Java.bl();
		// create parameters
		for (int i = 0; i < params.length; i++) {
			CLVFIdentifier id = identifiers.get(i);
			params[i] = new Java.bv(
					false,
					convertType(id.getType()),
					id.getName()
			);
		}
		// add all statements from expression into body
		temporaryBody.a(result.getStatements());
		// add return statement
		temporaryBody.a(new Java.u(result.getExpression()));
		String syntheticFunctionName = getSyntheticFunctionName();
		// build synthetic function and add it into top level class
		Java.be syntheticFunction = new Java.be(null, Modifier.PRIVATE | Modifier.FINAL,
			convertType(expr.getType()),
			syntheticFunctionName,
			params,
			new Java.bk[] {}, temporaryBody);
		topLevelClass.a(syntheticFunction);
		// create call expression with identifiers as arguments
		Java.ax[] args = new Java.ax[identifiers.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = new Java.ax(new String[] { identifiers.get(i).getName() });
		}
		// The call is placed where the expression stood, so statements and value are evaluated
		// again on every call, for example on each loop test.
		return new Java.y(null, syntheticFunctionName, args);
	}
	
	/**
	 * returns default initializer expression for given type
	 * 
	 * @param type
	 * @return
	 */
	private Java.by defaultValue (TLType type) {
		if (type.isInteger()) {
			return new Java.an(0);
		}
		if (type.isString()) {
			return new Java.an("");
		}
		if (type.isLong()) {
			return new Java.an(0L);
		}
		if (type.isDouble()) {
			return new Java.an(0.0);
		}
		if (type.isBoolean()) {
			return new Java.an(false);
		} 
		if (type.isDecimal()) {
			return new Java.k(convertType(type), new Java.an(0));
		}
		if (type.isDate()) {
			return new Java.k(convertType(type), new Java.an(0L));
		}
		if (type.isList()) {
			return new Java.k(convertType(type));
		}
		if (type.isMap()) {
			return new Java.k(convertType(type));
		}
		if (type.isRecord()) {
			Java.y graph = new Java.y(null, "getGraph");
			TLType.TLTypeRecord recType = (TLType.TLTypeRecord) type;
			return new Java.y(new Java.ax(new String[] { "CTLUtils" }), "createRecord", graph, new Java.an(recType.getMetadata().getName()));
		}
		if (type.isByteArray()) {
			return new Java.cf(new Java.f(new Java.bg(Java.BasicTypeEnum.BYTE)), new Java.as(new Java.by[0]));
		}
		throw new java.lang.IllegalArgumentException("Unknown type for initializer: " + type.name());
	}
	
	private ExpressionResult createTempVarDecl(TLType type, boolean withInit) {
		ExpressionResult ret = new ExpressionResult();

		// Create a new temp var name
		String varName = nextTempVarName();
		Java.by initializer = null;
		// Without init the temp is only declared. Java's definite assignment rule then requires
		// every caller to assign it on every path before reading it.
		if (withInit) {
			initializer = defaultValue(type);
		}
		Java.ce field = new Java.ce(varName, 0, initializer);
		ret.addStatement(new Java.e(0, convertType(type, false), field));
		ret.setExpression(new Java.ax(new String[] { varName }));
		return ret;
	}
	
	private String nextTempVarName() {
		// Gives tmpVar0, tmpVar1, and so on.
		return "tmpVar" + (tmpVarCounter++);
	}

	/*
	 * converts TL type to Java type, using primitive types where possible
	 */
	public static Java.bk convertTypeForcePrimitive(TLType type) {
		return convertTypeForcePrimitive(type, true);
	}
	
	public static Java.bk convertTypeForcePrimitive(TLType type, boolean concrete){
		// Only boolean, double, int, long and void become primitives; every other type falls back
		// to convertType.
		if (type.isBoolean()) {
			return new Java.bg(Java.BasicTypeEnum.BOOLEAN);
		}
		if (type.isDouble()) {
			return new Java.bg(Java.BasicTypeEnum.DOUBLE);
		}
		if (type.isInteger()) {
			return new Java.bg(Java.BasicTypeEnum.INT);
		}
		if (type.isLong()) {
			return new Java.bg(Java.BasicTypeEnum.LONG);
		}
		if (type.isVoid()) {
			return new Java.bg(Java.BasicTypeEnum.VOID);
		}
		return convertType(type, concrete);
	}
	
	/*
	 * converts TL type to Java class type, concrete collection classes are used
	 */
	public static Java.bk convertType(TLType type) {
		return convertType(type, true);
	}
		
	public static Java.bk convertType(TLType type, boolean concrete) {
		// handle every class type
		if (type.isBoolean()) {
			return new Java.ck("java", "lang", "Boolean");
		}
		if (type.isDate()) {
			return new Java.ck("java", "util", "Date");
		}
		if (type.isDouble()) {
			return new Java.ck("java", "lang", "Double");
		}
		if (type.isInteger()) {
			return new Java.ck("java", "lang", "Integer");
		}
		if (type.isLong()) {
			return new Java.ck("java", "lang", "Long");
		}
		if (type.isString()) {
			return new Java.ck("java", "lang", "String");
		}
		if (type.isDecimal()) {
			return new Java.ck("java", "math", "BigDecimal");
		}
		if (type.isRecord()) {
			return new Java.ck("org", "aldetec", "data", "DataRecord");
		}
		if (type.isList()) {
			// ArrayList as concrete class, List as interface
			Java.bk[] genericTypes = new Java.bk[] { convertType(((TLType.TLTypeList) type).getElementType()) };
				
			String[] className = concrete ? new String[] { "java", "util", "ArrayList" } : new String[] { "java", "util", "List" };
			return new Java.ck(className, genericTypes);
		}
		if (type.isMap()) {
			// LinkedHashMap as concrete class, Map as interface
			Java.bk[] genericTypes = new Java.bk[] {
					convertType(((TLType.TLTypeMap) type).getKeyType()),
					convertType(((TLType.TLTypeMap) type).getValueType())
			};
			String[] className = concrete ? new String[] { "java", "util", "LinkedHashMap" } : new String[] { "java", "util", "Map" };
			return new Java.ck(className, genericTypes);
		}
		if (type.isByteArray()) {
			return new Java.f(new Java.bg(Java.BasicTypeEnum.BYTE));
		}
		if (type.isVoid()) {
			return new Java.bg(Java.BasicTypeEnum.VOID);
		}
		throw new CannotBuildASTException("Unknown type to compile: " + type.name());
	}
	
	public String getSyntheticFunctionName() {
		// Gives loopExpression0, loopExpression1, and so on.
		return "loopExpression" + (syntheticFunctionCounter++);
	}
	
	/**
	 * Every TL variable and every TL function not found in the library gets a prefix, so no TL
	 * name can be a Java keyword or equal a generated name such as tmpVar0.
	 */
	public static final String VARIABLE_NAME_PREFIX = "v_";
	
	public static final String FUNCTION_NAME_PREFIX = "f_";
	
	/**
	 * Class fields created for a lookup table
	 */
	private class LookupRefs {
		/**
		 * Three class fields per lookup table name: the table, its key record and the lookup over
		 * that record.
		 */
		public Java.ab tableRef;
		public Java.ab lookupRef;
		public Java.ab recordRef;
	}
	
	/**
	 * Result of expression conversion: preparatory statements and the resulting expression
	 */
	private class ExpressionResult extends StatementBuffer {
		private Java.by expression;
		
		public Java.by getExpression() {
			return expression;
		}
		
		/**
		 * The cast only succeeds when the expression was built as a plain name, as in
		 * createTempVarDecl or convertIdentifier; any other expression fails with
		 * ClassCastException.
		 */
		public Java.al getLValue() {
			return (Java.al) expression;
		}
		
		public void setExpression(Java.by expression) {
			this.expression = expression;
		}
	}
	
	/**
	 * Lazily created list of statements
	 */
	private abstract class StatementBuffer {
		private List<Java.cc> statements;
		
		public void addAllStatements(List<Java.cc> list) {
			if (statements == null) {
				statements = new LinkedList<Java.cc>();
			}
			statements.addAll(list);
		}
		
		public void addStatement(Java.cc statement) {
			if (statements == null) {
				statements = new LinkedList<Java.cc>();
			}
			statements.add(statement);
		}
		
		/**
		 * Returns the live list, or an immutable empty list when nothing was added. Add through
		 * addStatement, never to the returned list.
		 */
		public List<Java.cc> getStatements() {
			return statements == null ? Collections.<Java.cc>emptyList() : statements;
		}
		
		public void appendFrom(StatementBuffer other) {
			// Skipping a null list keeps this buffer's hasStatements() false when the source never
			// held statements.
			if (other.statements == null) {
				return;
			}
			addAllStatements(other.statements);
		}
		
		public boolean hasStatements() {
			return statements != null;
		}
	}
	
	/**
	 * AST transformation class that performs scope based name
	 * renaming to avoid nasty conflicts with Java language
	 */
	private class ScopeRenamer {
		
		/**
		 * stores renaming scope information
		 * changed variables names are stored in this hashmap
		 * before scope is entered and removed after scope is exited
		 */
		private Map<String,String> renames = new HashMap<String,String>();
		
		/**
		 * counter for generated loop variable names
		 */
		private int loopVarCounter = 0;
		
		private String renameOf(String name) {
			String renamed = renames.get(name);
			return renamed == null ? name : renamed;
		}
		
		/**
		 * stores new name of variable for the current scope
		 * @param name
		 * @param renamed
		 */
		private void putRename(String name, String renamed) {
			renames.put(name, renamed);
		}
		
		/**
		 * remove reference to variable renaming when exiting scope
		 * @param name
		 */
		private void removeRename(String name) {
			renames.remove(name);
		}
		
		/**
		 * creates variable name for new renamed for loop variables
		 * @param decl
		 * @return
		 */
		private String newLoopVarName(CLVFVariableDeclaration decl) {
			return "tmpForLoopVar" + (loopVarCounter++) + "_" + decl.getName();
		}
		
		public CLVFStart renameStart(CLVFStart node) {
			return (CLVFStart) renameNode(node, null);
		}
		
		/*
		 * traverses AST while renaming identifiers and transforming for loops into
		 * while loops
		 */
		private SimpleNode renameNode(SimpleNode parent, Object data) {
			// data carries the update node of the innermost enclosing loop if that loop is a for
			// loop, or null otherwise.
			SimpleNode update = (SimpleNode) data;
			List<Node> buffer = new LinkedList<Node>();
			
			for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) parent.jjtGetChild(i);
				
				switch (child.getId()) {
				case 6:
					// rename function
					CLVFFunctionDeclaration decl = (CLVFFunctionDeclaration) child;
					// dont rename, if library function exists for given parameters
					Java.bv[] params = convertParameters((CLVFParameters) child.jjtGetChild(1));
					// A function found in the library keeps its name so convertFunctionDecl can
					// match the library method; all other functions get the f_ prefix.
					if (!functionLibrary.hasFunction(decl.getName(), params)) {
						decl.setName(FUNCTION_NAME_PREFIX + decl.getName());
					}
					buffer.add(renameNode(decl, update));
					break;
				case 7:
					// rename variable
					CLVFVariableDeclaration var = (CLVFVariableDeclaration) child;
					var.setName(VARIABLE_NAME_PREFIX + var.getName());
					buffer.add(var);
					break;
				case 35:
					// change name to new one
					CLVFIdentifier id = (CLVFIdentifier) child;
					id.setName(renameOf(id.getName()));
					buffer.add(id);
					break;
				case 50:
					// if continue used, then execute update statement
					if (update != null) {
						buffer.add(update);
					}
					buffer.add(child);
					break;
				case 46:
					// rename for loop and convert it into while loop
					addNodes(buffer, renameForStatement((CLVFForStatement) child, update));
					break;
				case 45:
				case 47:
				case 48:
					// a continue inside a nested while, foreach or do loop belongs to that loop, so
					// the outer update is not passed in
					buffer.add(renameNode(child, null));
					break;
				default:
					// The update is passed into nested nodes, so a continue inside an if in the
					// loop body still gets it.
					buffer.add(renameNode(child, update));
					break;
				}
			}
			
			// replace original children node buffer
			if (!buffer.isEmpty()) {
				parent.setChildren(buffer.toArray(new Node[buffer.size()]));
			}
			
			return parent;
		}
		
		/*
		 * transform For loop into equivalent While construct and renames
		 * variables
		 */
		private Node[] renameForStatement(CLVFForStatement node, SimpleNode update) {
			List<Node> ret = new LinkedList<Node>();
			
			String oldName = null;
			// ensure that loop variable has a new name
			SimpleNode init = node.getForInit();
			if (init != null) {
				// The declaration is moved in front of the loop into the enclosing block. Two for
				// loops over `i` in one block would then declare `i` twice, so each loop variable
				// gets a unique name, e.g. the second such loop gets tmpForLoopVar1_i.
				if (init.getId() == 7) {
					CLVFVariableDeclaration var = (CLVFVariableDeclaration) init;
					oldName = var.getName();
					// new name
					String newName = newLoopVarName(var);
					// change name in variable declaration
					var.setName(newName);
					putRename(oldName, newName);
					// rename in initializer
					if (var.jjtGetNumChildren() > 1) {
						var.jjtAddChild(renameNode((SimpleNode) var.jjtGetChild(1), update), 1);
					}
					
					// declaration is moved in front of the loop
					var.jjtSetParent(node.jjtGetParent());
					// The moved declaration is not visited again by renameNode, so it keeps the
					// tmpForLoopVar name without the v_ prefix.
					ret.add(var);
				} else {
					SimpleNode stmt = renameNode(init, update);
					stmt.jjtSetParent(node.jjtGetParent());
					ret.add(stmt);
				}
			}
			
			// for loop condition becomes while loop condition
			Node condition = null;
			SimpleNode finalExpr = node.getForFinal();
			// No condition becomes a literal true, giving an endless loop like `for (;;)`.
			if (finalExpr == null) {
				// loop does not have final expression => create infinite loop
				CLVFLiteral loopCondition = new CLVFLiteral(node.getParser(), 39);
				// set valid source code position
				loopCondition.begin(node.getLine(), node.getColumn());
				loopCondition.end(node.getLine(), node.getColumn() + 4);
				// convert empty for clause to constant true for while loop
				try {
					loopCondition.setValue(22, "true");
					loopCondition.computeValue();
				} catch (NumberFormatException e) {
					// should never happen
				} catch (ParseException e) {
					// should never happen
				}
				condition = loopCondition;
			} else {
				condition = renameNode(finalExpr, update);
			}
			
			// create while loop and add it to original parent
			CLVFWhileStatement whileLoop = new CLVFWhileStatement(node.getParser(), 45);
			whileLoop.jjtSetParent(node.jjtGetParent());
			whileLoop.begin(node.getLine(), node.getColumn());
			((SimpleNode) condition).jjtSetParent(whileLoop);
			whileLoop.jjtAddChild(condition, 0);
			
			SimpleNode updatePart = node.getForUpdate();
			// rename variable in update for statement
			if (updatePart != null) {
				updatePart = renameNode(updatePart, update);
			}
			// The body gets the already renamed update, so the copies placed before continue use
			// the new loop variable name.
			SimpleNode body = renameNode(node.getForBody(), updatePart);
			// scope of original renamed variable is ended at the end of for loop
			// remove name mapping
			removeRename(oldName);
			// if no continue, break or return ends the body, then append update statement at the end of body
			SimpleNode lastStmt = body.jjtGetNumChildren() > 0 ? (SimpleNode) body.jjtGetChild(body.jjtGetNumChildren() - 1) : null;
			switch (lastStmt == null ? -1 : lastStmt.getId()) {
			case 49:
			case 50:
			case 51:
				// no update statement needed
				break;
			default:
				if (updatePart != null) {
					body.jjtAddChild(updatePart, body.jjtGetNumChildren());
				}
			}
			body.jjtSetParent(whileLoop);
			// add body into while loop
			whileLoop.jjtAddChild(body, 1);
			
			
			ret.add(whileLoop);
			return ret.toArray(new Node[ret.size()]);
		}
		
		private void addNodes(List<Node> list, Node[] arr) {
			for (Node n : arr) {
				list.add(n);
			}
		}
	}

}
