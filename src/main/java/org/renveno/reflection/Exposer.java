/*
 * Exposes the public methods of a target object by name, so callers can run them with loosely
 * typed argument arrays and read or write get/set pairs as named properties. `setInterface` stores
 * the object and the class that lists its exported methods, and then `parseMethods` rebuilds three
 * caches: all exported methods, methods that are not properties, and properties. `execute` finds a
 * method by name through `getCompatibleMethod`, converts each argument to the parameter type, and
 * invokes it on the object. `Property` reads and writes through `execute` on the enclosing
 * instance. The property flag must be set before `setInterface` runs, because only `parseMethods`
 * reads it.
 */
package org.renveno.reflection;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Loggable;
import org.renveno.math.Sorter;
import org.renveno.net.Exportable;

/**
 * This class run in server side and prove means to execute methods from a service.
 * 
 * This class is intended to be extended to implement specific protocols.
 */
public class Exposer extends Loggable {

    // -----------------------------------------------------------------------------------------
    public class UndefinedMethodException extends BaseException {
        /**
         * The message joins the description, the exposed object's `toString`, a dot and the method
         * name. Because this is an inner class, it reads `obj` from the enclosing `Exposer` at the
         * moment it is built.
         */
        public UndefinedMethodException(String desc, String method_name) { super(desc + ": " + obj.toString() + "." + method_name); }
    }
    
    /**
     * Thrown when no method list exists at all, which happens when no object and class have been
     * set.
     */
    public class MethodNotDeclaredException extends UndefinedMethodException {
        public final String method_name;
        public MethodNotDeclaredException(String method) { super(MessageManager.getUndefinedMethodExceptionMsg(), method); method_name = method; }
    }
    
    /**
     * Thrown when methods exist but none has a matching parameter count with arguments that all
     * convert. An unknown method name also ends here, because it yields an empty candidate list.
     */
    public class UndefinedMethodSignatureException extends UndefinedMethodException {
        public final String method_name;
        public UndefinedMethodSignatureException(String method) { super(MessageManager.getInvalidMethodSignatureExceptionMsg(), method); method_name = method; }
    }
    
    /**
     * Reports the missing getter as "get" followed by the property name, so a property "Speed" is
     * reported as getSpeed.
     */
    public class UndefinedReadPropertyException extends UndefinedMethodException {
        public final String property_name;
        public UndefinedReadPropertyException(String property) { super(MessageManager.getUndefinedMethodExceptionMsg(), "get" + property); property_name = property; }
        public UndefinedReadPropertyException(Property property) { this(property.name); }
    }
    
    /**
     * Reports the missing setter as "set" followed by the property name.
     */
    public class UndefinedWritePropertyException extends UndefinedMethodException {
        public final String property_name;
        public UndefinedWritePropertyException(String property) { super(MessageManager.getUndefinedMethodExceptionMsg(), "set" + property); property_name = property; }
        public UndefinedWritePropertyException(Property property) { this(property.name); }
    }
    
    // -----------------------------------------------------------------------------------------
    /**
     * Property is an abstraction that allow the generical use of methods to query/update properties of a object.
     */
    public static enum AccessType { READ_ONLY, WRITE_ONLY, READ_WRITE };
    /**
     * A named value backed by a getter and/or setter on the exposed object. The name keeps the
     * capitalisation it had after the "get"/"set" prefix, for example "Speed", because `read` and
     * `write` add the prefix back to call the method.
     */
    public class Property {
        String name;
        Class type;
        AccessType access_type = AccessType.READ_WRITE;
        /**
         * For non-arrays this stays 1. For arrays it stays null until `getSize` first computes it.
         */
        Integer size = null;
        
        public Property(String name, Class type, AccessType access_type) {
            this.name = name;
            this.type = type;
            this.access_type = access_type;
            // Only array types need a computed size, so all other types get 1 straight away.
            if (!isArray()) size = 1;
        }
        public AccessType getAccessType() { return access_type; }
        /**
         * Only `READ_ONLY` and `READ_WRITE` allow a read.
         */
        public boolean isReadAllowed() { return access_type == AccessType.READ_ONLY || access_type == AccessType.READ_WRITE;  }
        /**
         * Only `WRITE_ONLY` and `READ_WRITE` allow a write.
         */
        public boolean isWriteAllowed() { return access_type == AccessType.WRITE_ONLY || access_type == AccessType.READ_WRITE;  }
        public Class getType() { return type; }
        public String getName() { return name; }
        /**
         * Gives the simple type name, the property name and the access type; a double property
         * "Speed" with both accessors gives "double Speed READ_WRITE".
         */
        public String getSignature() { return type.getSimpleName() + " " + name + " " + access_type.toString(); }
        /**
         * Used by `parseMethods` to merge a getter and a setter into one `READ_WRITE` property.
         */
        protected void setAccessType(AccessType access_type) { this.access_type = access_type; }
        
        public boolean isArray() { return type.isArray(); }
        
        /**
         * Computes the size on first use and caches it. If the computation leaves it null, a later
         * call tries again.
         */
        public Integer getSize() {
            if (size == null) computeSize();
            return size;
        }
        
        /**
         * Tries four sources in order. First an `ArrayMaxSize` annotation on the getter, then one
         * on the setter, then the length of the array the getter currently returns, and finally a
         * default of 100. A failure at any step moves on to the next. If the getter returns null,
         * the method returns with the size still unset and does not use the default.
         */
        private void computeSize() {
            if (isArray()) {
                try {
                    if (isReadAllowed()) {
                        // Passing null arguments asks for the zero-parameter getter.
                        Method read_method = getCompatibleMethod("get" + name, null).method;
                        Annotation maxsize_annotation = read_method.getAnnotation(ArrayMaxSize.class);
                        if (maxsize_annotation != null) { size = ((ArrayMaxSize)maxsize_annotation).size(); return; }
                    }
                } catch(Exception ex) {}

                try {
                    if (isWriteAllowed()) {
                        // A single null argument is used as a probe to find a one-parameter
                        // setter.
                        Method write_method = getCompatibleMethod("set" + name, new Object[]{null}).method;
                        Annotation maxsize_annotation = write_method.getAnnotation(ArrayMaxSize.class);
                        if (maxsize_annotation != null) { size = ((ArrayMaxSize)maxsize_annotation).size(); return; }
                    }
                } catch(Exception ex) {}

                // Reached only when neither accessor carries the annotation. The size then depends
                // on the array the object holds right now.
                try {
                    if (isReadAllowed()) {
                        Object o = read();
                        if (o != null) size = Array.getLength(o);
                        return;
                    }
                } catch(Exception ex) {}
                
                size = 100;
            } else size = 1;
        }
        
        /**
         * Goes through `execute`, so a missing getter surfaces as an `UndefinedMethodException`
         * subclass, which `readProperty` re-wraps.
         */
        public Object read() throws Exception { return execute("get" + name); }
        /**
         * The value is wrapped as the single argument and converted to the setter's parameter type
         * by `getCompatibleMethod`.
         */
        public void write(Object value) throws Exception { execute("set" + name, new Object[]{ value }); }
        
        /**
         * This overloads rather than overrides `Object.equals`. It compares the name and the exact
         * type and ignores access type, which lets a getter and a setter of the same type be
         * recognised as one property.
         */
        public boolean equals(Property p) { return p.name.equals(name) && p.type == type; }
    }
    
    // -----------------------------------------------------------------------------------------
    Object obj = null;
    /**
     * The class whose public methods are exported. It can be an interface that `obj` implements,
     * or `obj`'s own class.
     */
    Class cls = null;
    
    /**
     * Read only by `parseMethods`. Changing it after `setInterface` has no effect until
     * `regenerateInterface` is called.
     */
    private boolean mExportProperties = false;
    
    // -----------------------------------------------------------------------------------------
    /**
     * Constructs a Exposer without setting either a interface or an object.
     * The implementation of the interface must be set via setInterface.
     */
    public Exposer() { }
    
    /**
     * Constructs a Exposer associated with the specified interface or class.
     * @parameter obj object to be interfaced
     */
    public Exposer(Object obj) { this(obj, false); }
    
    /**
     * Constructs a Exposer associated with the specified interface or class.
     * @parameter obj object to be interfaced
     */
    public Exposer(Object obj, boolean export_properties)  {
        // The flag is set before `setInterface` so that the `parseMethods` run it triggers already
        // sees it.
        this();
        setExportProperties(export_properties);
        setInterface(obj);
    }
    
    /**
     * Constructs a Exposer associated with the specified interface or class.
     * @parameter obj object to be interfaced
     * @parameter cls class describing the obj exported methods. This parameter overrides obj.getClass().
     */
    public Exposer(Object obj, Class cls) { this(obj, cls, false); }
    
    /**
     * Constructs a Exposer associated with the specified interface or class.
     * @parameter obj object to be interfaced
     * @parameter cls class describing the obj exported methods. This parameter overrides obj.getClass().
     */
    public Exposer(Object obj, Class cls, boolean export_properties) {
        // Same order as the other constructor: the flag first, then the parse that depends on it.
        this();
        setExportProperties(export_properties);
        setInterface(obj, cls);
    }
    
    /**
     * Returns the exported object.
     */
    public Object getObject() { return obj; }
    
    /**
     * Returns the class defining exported methods. It is a interface or the same as the object class.
     */
    public Class getInterface() { return cls; }
    
    /**
     * Only stores the flag; the method caches are not rebuilt here.
     */
    public void setExportProperties(boolean value) { mExportProperties = value; }
            
    public boolean getExportProperties() { return mExportProperties; }
            
    /**
     * Updates the object providing the interface implementation.
     * @parameter obj Object providing the interface implementation.
     */
    public void setInterface(Object obj) {
        // A Class object that is an interface is used as both object and class. `parseMethods`
        // then keeps the interface's own methods instead of looking for implementations, because
        // `cls == obj`.
        if (obj == null) setInterface(null, null);
        else if (obj.getClass() == Class.class && ((Class)obj).isInterface()) setInterface(obj, (Class)obj);
        else setInterface(obj, obj.getClass());
    }
    
    /**
     * Updates the object providing the interface implementation.
     * @parameter obj Object providing the interface implementation.
     * @parameter cls Class defining the interface to be exported.
     */
    public void setInterface(Object obj, Class cls) {
        // Replacing the object or class always rebuilds every method and property cache, so an old
        // list can't outlive its object.
        this.obj = obj;
        this.cls = cls;
        parseMethods();
    }
    
    /**
     * Re-runs parsing with the current object and class, for example after changing the property
     * export flag.
     */
    protected void regenerateInterface() { setInterface(getObject(), getInterface()); }
    
    // -----------------------------------------------------------------------------------------
    /**
     * Executes a method of the object, using the passed parameters.
     * @parameter method String describing the method.
     * @return Object containing the result of the method execution (or null if a void method is executed).
     */
    public Object execute(String method) throws Exception { return execute(method, null); }
    
    // -----------------------------------------------------------------------------------------
    public Object execute(String method, Object[] pars) throws Exception {
        // Resolution also converts the arguments, so `cm.pars` holds values already coerced to the
        // chosen method's parameter types.
        CompatibleMethod cm = getCompatibleMethod(method, pars);
        
        // The call returns null for a void method.
        try { return cm.method.invoke(obj, cm.pars); }
        catch(InvocationTargetException te) {
            // Unwraps reflection's wrapper so callers see the exception the target method actually
            // threw. Errors are rethrown as Errors and everything else as Exception.
            Throwable cause = te.getCause();
            if (cause instanceof Error) throw (Error)cause;
            throw (Exception)cause;
        }
    }
    
    // -----------------------------------------------------------------------------------------
    public class CompatibleMethod {
        public Method   method;
        public Object[] pars;
        CompatibleMethod(Method method, Object[] pars) { this.method = method; this.pars = pars; }
    }
    
    /**
     * Chooses the first candidate with the right parameter count whose every argument converts
     * through `DataTools.convertClass`. Candidates come in the order `Class.getMethods` produced,
     * which Java leaves unspecified, so between overloads that both accept the arguments the
     * choice is not fixed. A null method name uses all exported methods as candidates.
     */
    public CompatibleMethod getCompatibleMethod(String method, Object[] pars) throws Exception {
        // Null arguments are treated as an empty list, so they match only zero-parameter methods.
        if (pars == null) pars = new Object[0];
        
        Object adjusted_pars[] = new Object[pars.length];
        
        // Getting method
        Method[] methods = getMethods(method);     // Method allowed or is a property
        // Null comes back only when no object and class are set. An unknown name gives an empty
        // array instead and falls through to the signature exception.
        if (methods == null) throw new MethodNotDeclaredException(method);
            
        // Checking if any of the methods accepts the passed parameters
        for (Method m: methods) {
            Class[] partypes = m.getParameterTypes();
            if (partypes.length == pars.length) {
                boolean compatible = true;

                // A failed conversion marks just this candidate as incompatible. `adjusted_pars`
                // is reused, but each new attempt overwrites every slot before a match is
                // returned.
                try {
                    for (int i = 0; i < pars.length; i++)
                        adjusted_pars[i] = DataTools.convertClass(pars[i], partypes[i]);
                } catch(Exception ex) { compatible = false; }
                
                if (compatible) return new CompatibleMethod(m, adjusted_pars);
            }
        }

        // Checking if the parameter is a single parameter array and the array is a array of objects
        if (pars.length == 1 && pars.getClass().isArray() && Array.get(pars, 0) instanceof Object[]) {
            pars = (Object[])Array.get(pars, 0);
            adjusted_pars = new Object[pars.length];
            
            // Checking if any of the methods accepts the passed parameters
            for (Method m: methods) {
                Class[] partypes = m.getParameterTypes();
                boolean compatible = false;

                try {
                    if (partypes.length == pars.length) {
                        compatible = true;
                        for (int i = 0; i < pars.length; i++)
                            adjusted_pars[i] = DataTools.convertClass(pars[i], partypes[i]);
                    }
                } catch(Exception ex) { compatible = false; }
                
                if (compatible) return new CompatibleMethod(m, adjusted_pars);
            }
        }
        
        throw new UndefinedMethodSignatureException(method);
    }
    
    // -----------------------------------------------------------------------------------------
    public boolean hasMethod(String name) {
        // False both when nothing is parsed and when no exported method has that name.
        Method[] methods = getMethods(name);
        if (methods == null)      return false; 
        if (methods.length == 0)  return false; 
        return true; 
    }
    
    /**
     * Exact, case-sensitive name match over all exported methods, including property getters and
     * setters. The matches are counted into an oversized buffer and then copied into an array of
     * exactly that length.
     */
    private Method[] getMethods(String name) {
        if (name == null) return mMethods;
        if (mMethods == null) return null;
        
        int iNumMethods = 0;
        Method[] aux = new Method[mMethods.length];
        for (Method m: mMethods)
            if (name.equals(m.getName())) aux[iNumMethods++] = m;
        Method[] ret = new Method[iNumMethods];
        System.arraycopy(aux, 0, ret, 0, iNumMethods);
        return ret;
    }
    
    // -----------------------------------------------------------------------------------------
    public Object readProperty(String property) throws Exception {
        // Fails when properties were not exported, because `mProperties` is then null, or when the
        // name is unknown.
        Property p = getProperty(property);
        if (p == null) throw new UndefinedReadPropertyException(property);
        
        // A property without a getter, such as a write-only one, fails inside `execute`. That
        // failure is reported here as a read-property error for the same name.
        try { return p.read(); }
        catch(UndefinedMethodException ex) { throw new UndefinedReadPropertyException(p); }
    }
    
    // -----------------------------------------------------------------------------------------
    public void writeProperty(String property, Object value) throws Exception {
        Property p = getProperty(property);
        if (p == null) throw new UndefinedWritePropertyException(property);
        
        // A property without a setter fails in `execute`, and that failure is re-wrapped as a
        // write-property error.
        try { p.write(value); }
        catch(UndefinedMethodException ex) { throw new UndefinedWritePropertyException(p); }
    }

    // -----------------------------------------------------------------------------------------
    public Property methodToProperty(Method m) {
        // Recognises only the get/set naming pattern. "getSpeed" with no parameters returning
        // double gives a `READ_ONLY` "Speed" of type double. "setSpeed" with one double parameter
        // returning void gives a `WRITE_ONLY` "Speed". A name of three characters or fewer, such
        // as "get", gives null.
        String name = m.getName();
        int num_pars = m.getParameterTypes().length;
        Class type = m.getReturnType();
        if (name.length() < 4) return null;
        // The property name keeps whatever follows the prefix unchanged, so "getter" would give a
        // property "ter".
        String prop_name = name.substring(3);
        if (name.startsWith("get") && num_pars == 0 && type != void.class) return new Property(prop_name, type, AccessType.READ_ONLY);
        else if (name.startsWith("set") && num_pars == 1 && type == void.class) {
            Class par_type = m.getParameterTypes()[0];
            return new Property(prop_name, par_type, AccessType.WRITE_ONLY);
        }
        return null;
    }
    
    // -----------------------------------------------------------------------------------------
    private Method[] mMethods = null;
    /**
     * Methods reported by `getMethods`. This is the same array as `mMethods` when properties are
     * not exported.
     */
    private Method[] mNonPropertyMethods = null;
    /**
     * Stays null unless properties are exported, and `getProperty` then finds nothing.
     */
    private Property[] mProperties = null;
    
    /**
     * These names are left out whatever class declares them, so a `toString` override on the
     * object is not exported either.
     */
    private final static String[] NOT_EXPORTED_METHODS = { "dispose", "toString" };
    
    /**
     * Rebuilds all three caches from `cls`. It clears them first, so a null object or class leaves
     * every cache null.
     */
    private void parseMethods() {
        mMethods = null;
        mNonPropertyMethods = null;
        mProperties = null;
        if (cls == null || obj == null) return;
        
        int iNumMethods = 0;
        Method[] methods = cls.getMethods();
        Method[] aux = new Method[methods.length];
        for (Method m: methods) {
            int modifiers = m.getModifiers();
            if (!Modifier.isPublic(modifiers)) continue;     // Only public methods are considered
                    
            // Only methods whose declaring class is exactly one of these framework types are
            // skipped. A subclass override is declared by the subclass and is therefore kept,
            // unless its name is in `NOT_EXPORTED_METHODS`.
            Class declaring_class = m.getDeclaringClass();   // Skipping some methods not belonging to the interface
            if (declaring_class == Object.class || declaring_class == Loggable.class || 
                declaring_class == Exportable.class || declaring_class == Disposable.class) continue;
            if (DataTools.contains(NOT_EXPORTED_METHODS, m.getName())) continue;
        
            // For an interface distinct from the object, each interface method is swapped for the
            // object's public method with the same name and parameter types. A method with no such
            // counterpart is left out.
            if (cls.isInterface() && cls != obj) {
                Method om = getObjectMethod(m);
                if (om != null) aux[iNumMethods++] = om;
            } else aux[iNumMethods++] = m;
        }
        mMethods = new Method[iNumMethods];
        System.arraycopy(aux, 0, mMethods, 0, iNumMethods);
        
        // Splits the methods into properties and plain methods. A getter and a setter with the
        // same name and type merge into one `READ_WRITE` property; for example getSpeed():double
        // with setSpeed(double) becomes "Speed".
        if (mExportProperties) {
            // Filling the non property methods array (Methods not identified as properties)
            aux = new Method[mMethods.length];
            Property[] aux_props = new Property[mMethods.length];
            int iNumNonPropertyMethods = 0;
            int iNumProperties = 0;
            for (Method m: mMethods) {
                // A method that forms a property never enters the plain-method list, though it
                // stays in `mMethods` and can still be run by name.
                Property p = methodToProperty(m);        // Checking is a method is a property (disconsidering conflicting properties)
                if (p != null) {
                    Property existing = null;
                    for (int i = 0; i < iNumProperties; i++)
                        if (aux_props[i].getName().equals(p.name)) existing = aux_props[i];
                    if (existing == null) aux_props[iNumProperties++] = p;
                    else {
                        // A second accessor of the same type with the other access type upgrades
                        // the existing property. Any other repeat of the name, such as
                        // getSpeed():double with setSpeed(int), logs a warning. The first property
                        // is then kept as it was, and the second method appears in neither list.
                        if (existing.equals(p) && existing.getAccessType() != p.getAccessType())
                            existing.setAccessType(AccessType.READ_WRITE);
                        else
                            log("Disconsidering property " + existing.name + " due to confliting declaring types", Level.WARNING);
                    }
                } else aux[iNumNonPropertyMethods++] = m;
            }
            // Trims both working buffers to the counts actually filled.
            mNonPropertyMethods = new Method[iNumNonPropertyMethods]; mProperties = new Property[iNumProperties];
            System.arraycopy(aux, 0, mNonPropertyMethods, 0, iNumNonPropertyMethods);
            System.arraycopy(aux_props, 0, mProperties, 0, iNumProperties);
        } else mNonPropertyMethods = mMethods;      // No properties, non-property methods are the same as all methods
    }
    
    // -----------------------------------------------------------------------------------------
    public Property[] getProperties() { return mProperties; }
    
    /**
     * Linear, case-sensitive search, for example "Speed" rather than "speed". Null means unknown
     * or not exported.
     */
    public Property getProperty(String name) {
        if (mProperties == null) return null;
        for (Property p: mProperties) if (p != null && p.getName().equals(name)) return p;
        return null;
    }
    
    public String[] getPropertiesSignature() {
        // An empty array, not null, when properties are not exported.
        if (mProperties == null) return new String[0];
        
        String[] ret = new String[mProperties.length];

        String[] signatures = new String[mProperties.length];
        String[] names = new String[mProperties.length];
        for (int i = 0; i < mProperties.length; i++) {
            names[i] = mProperties[i].getName();
            signatures[i] = mProperties[i].getSignature();
        }
        
        // Signatures are placed in the order of the index permutation `Sorter.getSortIndexes`
        // gives for the property names, so the order follows the names rather than the signature
        // text.
        int[] indexes = Sorter.getSortIndexes(names);
        
        for (int i = 0; i < indexes.length; i++) ret[i] = signatures[indexes[i]];
        return ret;
    }
    
    // -----------------------------------------------------------------------------------------
    public Method[] getMethods() { return mNonPropertyMethods; }

    public String[] getMethodsSignature() { return getMethodsSignature(true); }

    /**
     * Each signature comes from `ReflectionTools`, and the method name extracted from that
     * signature decides the order through `Sorter.getSortIndexes`. Property accessors are absent
     * when properties are exported.
     */
    public String[] getMethodsSignature(boolean short_classnames) {
        Method[] methods = getMethods();
        // Null occurs only before anything is parsed, and an empty array is returned then.
        if (methods == null) return new String[0];
        
        String[] signatures = new String[methods.length];
        String[] names = new String[methods.length];
        String[] ret = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            signatures[i] = ReflectionTools.getMethodSignature(methods[i], short_classnames);
            names[i] = ReflectionTools.getMethodName(signatures[i]);
        }
        
        int[] indexes = Sorter.getSortIndexes(names);
        
        for (int i = 0; i < indexes.length; i++) ret[i] = signatures[indexes[i]];
        return ret;
    }
    
    // -----------------------------------------------------------------------------------------
    public Method getObjectMethod(Method m) {
        Method obj_method = null;
        Method[] object_methods = obj.getClass().getMethods();
        for (Method om: object_methods) {
            if (om.getName().equals(m.getName())) {
                Class<?>[] orig_pars = m.getParameterTypes();
                Class<?>[] obj_pars = om.getParameterTypes();
                if (orig_pars.length != obj_pars.length) continue;
                boolean equal = true;
                for (int i = 0; i < obj_pars.length; i++) {
                    if (!orig_pars[i].equals(obj_pars[i])) { equal = false; break; }
                }
                if (equal) return om;
            }
        }
        return null;
    }
    
    // -----------------------------------------------------------------------------------------
    @Override
    public String toString() { return (getObject() != null ? getObject().toString() + " Exposer" : "Exposer"); }
    
    // -----------------------------------------------------------------------------------------
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface ArrayMaxSize {
        /**
         * Kept at runtime so that `computeSize` can read it from an array getter or setter. Its
         * value becomes the reported size ahead of the current array length.
         */
        int size();
    }
    
}
