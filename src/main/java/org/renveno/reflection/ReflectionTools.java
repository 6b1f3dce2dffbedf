/*
 * Builds and parses the signature strings that describe methods ("Ret name(Par,Par)") and
 * properties ("Type Name ACCESS"), lists the top-level classes of a package, and finds bean
 * properties. The parsing methods take apart what getMethodSignature builds, splitting on the
 * first '(', the last ')' and the last space before the '('. Class listing gathers file and jar
 * entries from every class path location that holds the package folder, and merges them into one
 * sorted set.
 */
package org.renveno.reflection;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helpers: method and property signatures as Exposer writes them, classes of a
 * package and bean properties.
 */
public class ReflectionTools {

    /**
     * For example, String.class gives "String" when short_classnames is set and "java.lang.String"
     * when it is not.
     */
    static String getTypeName(Class c, boolean short_classnames) {
        return short_classnames ? c.getSimpleName() : c.getCanonicalName();
    }

    /**
     * Signature of a method, e.g. "String execute(String,int[])".
     */
    public static String getMethodSignature(Method m, boolean short_classnames) {
        StringBuilder ret = new StringBuilder();
        ret.append(getTypeName(m.getReturnType(), short_classnames)).append(" ").append(m.getName()).append("(");
        Class[] pars = m.getParameterTypes();
        for (int i = 0; i < pars.length; i++) {
            // Parameters are joined by a bare comma, so "(String,int[])" has no spaces; the
            // parsers trim each part anyway.
            if (i > 0) ret.append(",");
            ret.append(getTypeName(pars[i], short_classnames));
        }
        return ret.append(")").toString();
    }

    public static String getMethodName(String signature) {
        // For example, "String execute(String,int[])" gives the head "String execute" and then the
        // name "execute". A signature with no '(' makes substring throw.
        String head = signature.substring(0, signature.indexOf('(')).trim();
        return head.substring(head.lastIndexOf(' ') + 1);
    }

    public static String getMethodReturnTypeName(String signature) {
        String head = signature.substring(0, signature.indexOf('(')).trim();
        // The return type is everything before the last space of the head, so "String execute"
        // gives "String". A head with no space makes substring throw.
        return head.substring(0, head.lastIndexOf(' ')).trim();
    }

    public static String[] getMethodParTypeNames(String signature) {
        // Takes the text between the first '(' and the last ')'. For "()" that text is empty, and
        // an empty array is returned, because split would otherwise give one empty element.
        String pars = signature.substring(signature.indexOf('(') + 1, signature.lastIndexOf(')')).trim();
        if (pars.length() == 0) return new String[0];
        String[] ret = pars.split(",");
        for (int i = 0; i < ret.length; i++) ret[i] = ret[i].trim();
        return ret;
    }

    /**
     * Property signatures are "Type Name ACCESS" (Exposer.Property.getSignature).
     */
    public static String getPropertyTypeName(String signature) {
        // Splitting on runs of spaces lets several spaces separate the three words; the trim first
        // stops a leading space from producing an empty first word.
        return signature.trim().split(" +")[0];
    }

    public static String getPropertyName(String signature) {
        return signature.trim().split(" +")[1];
    }

    public static Exposer.AccessType getPropertyAccessType(String signature) {
        // valueOf throws IllegalArgumentException when the third word is not the exact name of an
        // AccessType constant. A signature with only two words throws
        // ArrayIndexOutOfBoundsException instead.
        return Exposer.AccessType.valueOf(signature.trim().split(" +")[2]);
    }

    public static String getShortClassName(String class_name) {
        // A name without a dot gives lastIndexOf -1, so the whole name is returned unchanged.
        return class_name.substring(class_name.lastIndexOf('.') + 1);
    }

    /**
     * Fully qualified names of the top-level classes of a package, found in the folders and jars
     * of the class path.
     */
    public static String[] getClassNames(Package p) throws Exception {
        // A package "a.b" becomes the resource path "a/b", which names its folder both on disk and
        // inside jars.
        String path = p.getName().replace('.', '/');
        TreeSet<String> names = new TreeSet<String>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context loader can be null on some threads, so this class's own loader is used
        // instead.
        if (loader == null) loader = ReflectionTools.class.getClassLoader();
        // There is one URL for each class path entry that holds this folder, so a package spread
        // over several jars or folders is fully listed. The TreeSet merges duplicates and keeps
        // the names sorted.
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // Keeps only entries directly inside the package: the name must start with
                    // "path/" and have no further '/', so classes of sub-packages are left out.
                    if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                        addClassName(names, p, name.substring(path.length() + 1));
                    }
                }
            } else {
                // A file URL escapes characters such as spaces, so it is decoded before use.
                // list() returns null when the path is not a readable folder, and that case is
                // skipped.
                String[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).list();
                if (files != null) {
                    for (String file : files) addClassName(names, p, file);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private static void addClassName(TreeSet<String> names, Package p, String file) {
        // The '$' test drops nested and anonymous classes. 6 is the length of ".class", so
        // "Foo.class" becomes "a.b.Foo".
        if (file.endsWith(".class") && !file.contains("$")) {
            names.add(p.getName() + "." + file.substring(0, file.length() - 6));
        }
    }

    public static String[] getShortClassNames(Package p) throws Exception {
        String[] ret = getClassNames(p);
        for (int i = 0; i < ret.length; i++) ret[i] = getShortClassName(ret[i]);
        return ret;
    }

    /**
     * Names of the properties a class declares itself with a public getter (get or is) and a
     * public setter, e.g. "Radius" for getRadius and setRadius.
     */
    public static String[] getBeanProperties(Class c) {
        ArrayList<String> ret = new ArrayList<String>();
        for (Method m : c.getDeclaredMethods()) {
            // Skips any method that is not public, is named just "set" with nothing after it, or
            // does not take exactly one argument.
            if (!Modifier.isPublic(m.getModifiers()) || !m.getName().startsWith("set") || m.getName().length() < 4 || m.getParameterTypes().length != 1) continue;
            String name = m.getName().substring(3);
            // Both getX and isX are tried. The contains check keeps a name from being added twice
            // when both exist. The getter's return type must equal the setter's argument type
            // exactly. getDeclaredMethod looks only in c itself, so inherited getters and setters
            // do not count.
            for (String prefix : new String[]{"get", "is"}) {
                try {
                    Method getter = c.getDeclaredMethod(prefix + name);
                    if (Modifier.isPublic(getter.getModifiers()) && getter.getReturnType() == m.getParameterTypes()[0]) {
                        if (!ret.contains(name)) ret.add(name);
                    }
                } catch (NoSuchMethodException ex) {
                }
            }
        }
        java.util.Collections.sort(ret);
        return ret.toArray(new String[0]);
    }

    /**
     * A public, concrete class with a public constructor without arguments.
     */
    public static boolean isJavaBean(Class c) {
        // The class must be public, not abstract and not an interface, or it is rejected before
        // the constructor is looked up.
        if (!Modifier.isPublic(c.getModifiers()) || Modifier.isAbstract(c.getModifiers()) || c.isInterface()) return false;
        try {
            // getConstructor finds only public constructors, so a class with no public no-argument
            // constructor ends in NoSuchMethodException and gives false.
            return Modifier.isPublic(c.getConstructor().getModifiers());
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }
}
