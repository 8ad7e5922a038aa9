/*
 * Turns a validated TL program into a Java class that is compiled in memory and instantiated, or
 * leaves it for the inherited interpreter. compile validates the input and chooses compiled or
 * interpreted mode from the parsed tree's flag and Defaults.USE_DYNAMIC_COMPILER. In compiled
 * mode, buildAst rewrites the tree into a generated-class AST, generateSource prints it as Java
 * source, and compileAndInstantiate compiles and instantiates it. The compiled and
 * compiledInstance fields set during compile decide what getCompiledCode returns, so compile must
 * run first. convertToJava shares the validation, rewrite and printing steps, but it returns
 * source text and throws on errors.
 */
package com.welvatec.tordarel.ctl;

import com.welvatec.tordarel.java.Java;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.ErrorMessageException;
import org.aldetec.ctl.TLCompiler;
import org.aldetec.data.Defaults;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.compile.CompilationException;
import org.aldetec.util.compile.DynamicCompiler;

/**
 * Adapter that translates a TL program to Java and then compiles and instantiates it.
 * 
 * @see com.welvatec.tordarel.ctl.ASTRewriter
 * 
 */
public class BytecodeCompiler extends TLCompiler {

    /**
     * Holds the instance of the generated class; it is set only when compileAndInstantiate
     * succeeds.
     */
    private Object compiledInstance;
    /**
     * Set by compile; while true, getCompiledCode hands out compiledInstance instead of the
     * interpreter's code.
     */
    private boolean compiled;

    /**
     * Constructor.
     * 
     * @param graph transformation graph
     * @param inputMetadata array of input metadata
     * @param outputMetadata array of output metadata
     */
    public BytecodeCompiler(TransformationGraph graph, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) {
        // Delegates with UTF-8 as the charset for reading input.
        this(graph, inputMetadata, outputMetadata, "UTF-8");
    }

    /**
     * Constructor.
     * 
     * @param graph transformation graph
     * @param inputMetadata array of input metadata
     * @param outputMetadata array of output metadata
     * @param charset a character set to read from the input sequences
     */
    public BytecodeCompiler (TransformationGraph graph, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata, String charset) {
        super(graph, inputMetadata, outputMetadata, charset);
    }

    /**
     * Every path returns the collected diagnostics instead of throwing, so callers must inspect
     * the messages. The package name doubles as the component id.
     */
    public List<ErrorMessage> compile(InputStream in, Class<?> baseClass, String packageName) {
        setComponentId(packageName);
        validate(in);
        if (errorCount() > 0) {
            return getDiagnosticMessages();
        }
        //check if we can compile or must interpret
        this.compiled = getStart()!=null ? getStart().getCompiled() : getExpression().getCompiled();
        // The global switch overrides the tree's flag, forcing interpreted mode even for
        // compilable programs.
        if (compiled && !Defaults.USE_DYNAMIC_COMPILER) {
        	logger.info("Dynamic compilation is not allowed, interpreted mode is used instead of compiled mode "
					+ "(Defaults.USE_DYNAMIC_COMPILER = false)");
            this.compiled = false;
        }
        // In interpreted mode nothing is generated, so getCompiledCode falls back to the
        // superclass.
        if (!compiled) {
            return getDiagnosticMessages();
        }

        logger.debug("Transforming CTL to Java...");
        Java.GeneratedClass astRoot = this.buildAst(baseClass);

        // The rewriter reports through the same problem reporter, so errors are checked again
        // before compiling.
        if (super.errorCount() > 0) {
            return getDiagnosticMessages();
        }

        // Compilation and loading failures are added to the reporter here and appear in the
        // messages returned below.
        this.compileAndInstantiate(astRoot, baseClass);

        return getDiagnosticMessages();
    }
    
    private Java.GeneratedClass buildAst(Class<?> baseClass) {
    	// The rewriter shares this compiler's problem reporter, so its errors count towards
    	// errorCount.
    	ASTRewriter rw = new ASTRewriter(super.problemReporter, baseClass, getFunctionContexts());
    	return rw.rewrite(getStart(), componentId, graph);
    }

    private void compileAndInstantiate(Java.GeneratedClass astRoot, Class<?> baseClass) {
    	// It uses the base class's loader together with the graph's compile class path, so
    	// references to the base class can be resolved.
    	DynamicCompiler compiler = new DynamicCompiler(baseClass.getClassLoader(), this.graph.getRuntimeContext().getClassPath().getCompileClassPath());
        logger.debug("Compiling class " + astRoot.className + "...");        
        try {
        	String source = generateSource(astRoot);
        	Class<?> clazz = compiler.compile(source, astRoot.className);
        	// newInstance needs an accessible no-argument constructor; any failure is caught by
        	// the general handler below.
        	this.compiledInstance = clazz.newInstance();
            logger.debug("Class " + astRoot.className + " successfully compiled and instantiated.");
        } catch (CompilationException e) {
            // The reporter gets a short message, while the full compiler output goes only to the
            // error log.
            super.problemReporter.error("Compilation of generated Java class failed", ExceptionUtils.getMessage(e));
            logger.error(e.getCompilerOutput());
        } catch (Exception e) {        	
            super.problemReporter.error("Loading of compiled Java class failed", ExceptionUtils.getMessage(e));
            logger.error("Loading of compiled Java class failed", e);
        }
    }
    
    private String generateSource(Java.GeneratedClass astRoot) {
        StringWriter writer = new StringWriter();
        com.welvatec.tordarel.java.SourcePrinter printer = new com.welvatec.tordarel.java.SourcePrinter(writer);
        printer.print(astRoot);  //generate Java source
        String source = writer.toString();
        logger.trace(source);
        return source;
    }
    
    /**
     * Unlike compile, it throws ErrorMessageException carrying all diagnostics, ignores
     * USE_DYNAMIC_COMPILER and never compiles the source.
     */
    public String convertToJava(String code, Class<?> baseClass, String componentId) throws ErrorMessageException {
    	this.setComponentId(componentId);
    	validate(code);
        if (errorCount() > 0) {
        	throw new ErrorMessageException(this.getDiagnosticMessages());
        }
        Java.GeneratedClass astRoot = this.buildAst(baseClass);
        
        if (errorCount() > 0) {
        	throw new ErrorMessageException(this.getDiagnosticMessages());
        }
        return generateSource(astRoot);
    }
    

    @Override
    public Object getCompiledCode() {
        if (this.compiled) {
            logger.debug("Component '" + getComponentId() + "' runs in COMPILED mode.");
        }
        // In interpreted mode, whatever the superclass produced is returned.
        return compiled? compiledInstance : super.getCompiledCode();
    }
    
}
