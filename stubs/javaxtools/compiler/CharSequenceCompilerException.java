/*
 * Stand-in for the javaxtools.compiler library (not served): the failure of a compilation, with
 * the compiler's diagnostics.
 */
package javaxtools.compiler;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

public class CharSequenceCompilerException extends Exception {

    private final DiagnosticCollector<JavaFileObject> diagnostics;

    public CharSequenceCompilerException(String message, DiagnosticCollector<JavaFileObject> diagnostics) {
        super(message);
        this.diagnostics = diagnostics;
    }

    public DiagnosticCollector<JavaFileObject> getDiagnostics() {
        return diagnostics;
    }
}
