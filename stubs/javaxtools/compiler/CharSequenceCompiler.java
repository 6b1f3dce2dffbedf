/*
 * Stand-in for the javaxtools.compiler library (not served): compiles Java source held in memory
 * with the JDK's compiler (javax.tools) and loads the classes through a class loader whose parent
 * is the one given, so they see the program's class path.
 */
package javaxtools.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

public class CharSequenceCompiler<T> {

    private final ClassLoader parent;
    private final List<String> options = new ArrayList<String>();
    private final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();

    public CharSequenceCompiler(ClassLoader loader, Iterable<String> options) {
        this.parent = loader;
        if (options != null) for (String o : options) this.options.add(o);
        if (!this.options.contains("-classpath") && !this.options.contains("-cp")) {
            this.options.add("-classpath");
            this.options.add(getClassPath(loader));
        }
        // Annotation processors that libraries on the class path bring are not run on a script.
        if (!this.options.contains("-processorpath")) this.options.add("-proc:none");
    }

    /** The program's class path and the folders and jars of the URL class loaders above it. */
    private static String getClassPath(ClassLoader loader) {
        StringBuilder ret = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (!(l instanceof URLClassLoader)) continue;
            for (URL url : ((URLClassLoader) l).getURLs()) {
                if (url.getProtocol().equals("file")) ret.append(File.pathSeparator).append(new File(URI.create(url.toString())).getPath());
            }
        }
        return ret.toString();
    }

    /**
     * Compiles the source of the class qualifiedName and loads it.
     *
     * @param types types the class must be assignable to
     */
    @SuppressWarnings("unchecked")
    public synchronized Class<T> compile(String qualifiedName, CharSequence source, DiagnosticCollector<JavaFileObject> diagnostics, Class<?>... types)
            throws CharSequenceCompilerException, ClassCastException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // With no system Java compiler this stub fails only when compile is called, with a
        // CharSequenceCompilerException; the library's constructor throws IllegalStateException at
        // once instead.
        if (compiler == null) throw new CharSequenceCompilerException("No Java compiler: a JDK is needed", diagnostics);
        final String path = qualifiedName.replace('.', '/');
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + path + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        JavaFileManager manager = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(diagnostics, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("bytes:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(name, out);
                        return out;
                    }
                };
            }
        };
        if (!compiler.getTask(null, manager, diagnostics, options, null, Collections.singletonList(file)).call()) {
            throw new CharSequenceCompilerException("Compilation failed: " + qualifiedName, diagnostics);
        }
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                byte[] b = bytes.toByteArray();
                return defineClass(name, b, 0, b.length);
            }
        };
        try {
            Class<T> ret = (Class<T>) loader.loadClass(qualifiedName);
            for (Class<?> type : types) {
                if (!type.isAssignableFrom(ret)) throw new ClassCastException(qualifiedName + " is not a " + type.getName());
            }
            return ret;
        } catch (ClassNotFoundException ex) {
            throw new CharSequenceCompilerException(ex.toString(), diagnostics);
        }
    }
}
