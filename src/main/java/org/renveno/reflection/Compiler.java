package org.renveno.reflection;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import javaxtools.compiler.CharSequenceCompiler;
import javaxtools.compiler.CharSequenceCompilerException;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.DataException;
import org.renveno.data.IOTools;

/**
 * This class provide means to compile Java source code.
 */
public class Compiler {
    
    //_____________________________________________________________________________________________
    public static class CompilerException extends BaseException {
        public final String desc;
        /**
         * The message is the first compiler diagnostic if there is one, otherwise the exception
         * message; a null message becomes the text "null".
         */
        private CompilerException(CharSequenceCompilerException ex) { this(ex.getDiagnostics().getDiagnostics().size() > 0 ? String.valueOf((Object)ex.getDiagnostics().getDiagnostics().get(0)) : String.valueOf(ex.getMessage())); }
        private CompilerException(String desc)      { super(MessageManager.getCompilerErrorExceptionMsg() + ": " + desc); this.desc = desc; }
        /**
         * desc stays null when wrapping a read failure, because there is no compiler diagnostic to
         * report.
         */
        private CompilerException(BaseException ex) { super(MessageManager.getCompilerErrorExceptionMsg(), ex); desc = null; }
    }
    
    public static class NotJavaFileException extends CompilerException {
        private NotJavaFileException() { super(MessageManager.getNotJavaFileExceptionMsg()); }
    }
    
    //_____________________________________________________________________________________________
    /**
     * Compiles a source code and returns the generated Class object.
     * @param class_loader ClassLoader to be used by the compiler. It can be null, in which case the system ClassLoader will be used.
     * @param class_name Name of the class to be compiled.
     * @param source Source code to be compiled.
     * 
     * @return Class object containing compiled class.
     */
    public static Class compileClass(ClassLoader class_loader, String class_name, String source) throws CompilerException {
        try {
            // A null loader falls back to the system class loader, so the compiled class can see
            // classes on the application class path.
            if (class_loader == null) class_loader = ClassLoader.getSystemClassLoader();
            Iterable<String> options = null;
       
            DiagnosticCollector<JavaFileObject> errs = new DiagnosticCollector<JavaFileObject>();
            CharSequenceCompiler<Object> compiler = new CharSequenceCompiler<Object>(class_loader, options);
            try {
                Class<Object> compiled_class = compiler.compile(class_name, source, errs, new Class[] { Object.class });
                return compiled_class;
            } catch(CharSequenceCompilerException ex) {
                throw new CompilerException(ex);
            }
        } catch(CompilerException ex) { throw ex;
        } catch(Exception ex) { throw new CompilerException(ex.getMessage()); }
    }
    
    public static Class compileClass(String class_name, String code) throws CompilerException {
        return compileClass((ClassLoader)null, class_name, code);
    }
    
    /**
     * Compiles a source code and returns the generated Class object.
     * @param filename Files containing the source code to be compiled.
     * 
     * @return Class object containing compiled class.
     */
    public static Class compileClass(String filename) throws CompilerException {
        return compileClass((ClassLoader)null, filename);
    }
    
    /**
     * Compiles a source code and returns the generated Class object.
     * @param class_loader ClassLoader to be used by the compiler. It can be null, in which case the system ClassLoader will be used.
     * @param filename Files containing the source code to be compiled.
     * 
     * @return Class object containing compiled class.
     */
    public static Class compileClass(ClassLoader class_loader, String filename) throws CompilerException {
        String extension = IOTools.getFileExtension(filename);
        // The check ignores case, so "Foo.JAVA" is accepted; any other extension fails before the
        // file is read.
        if (!extension.toLowerCase().equals("java")) throw new NotJavaFileException();
        // The source is compiled under the file prefix, so the file must be named after the class
        // it declares.
        String class_name = IOTools.getFilePrefix(filename);

        try {
            String code = IOTools.getStringFromFile(filename);
            return compileClass(class_loader, class_name, code);
        } catch(DataException ex) { throw new CompilerException(ex); }
    }
}
