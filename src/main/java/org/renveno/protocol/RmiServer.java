/*
 * Exposes an object over Java RMI by generating, compiling and exporting a remote interface for it
 * at start time. On start it writes Java source for an interface extending java.rmi.Remote from
 * the exposer's public, non-abstract methods and compiles it. It then builds a dynamic proxy
 * implementing that interface whose listener forwards each call by name to the inherited execute
 * method. The proxy is exported and bound under the server name in a registry: a remote one when a
 * host is given, otherwise one created locally on the port. Stopping unbinds and unexports the
 * proxy, so the next start builds a fresh proxy but reuses the compiled interface.
 */
package org.renveno.protocol;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.data.Logger;
import org.renveno.math.Sorter;
import org.renveno.reflection.Compiler;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.Proxy;

/**
 * Wraps an object exposing it by using the RMI technology.
 * The exposed rmi object is a dynamically created {@link Proxy}
 * object that simply forwards the method calls to the exposed object. <br>
 * The RMI interface is generated from the public, non-abstract exposed methods,
 * where each method throws a {@link java.rmi.RemoteException}
 */
public class RmiServer extends Server
{
    /**
     * Cleared by unexportProxy, so every successful start creates and exports a new proxy.
     */
    Object mRmiProxy = null;
    /**
     * Compiled once on the first start and kept across restarts.
     */
    Class mRmiInterfaceClass = null;
    final String mName;
    final int mRegistryPort;
    final String mRegistryHost;
    /**
     * Registry holding the current binding; set to null after unbind so a second stop does not
     * unbind again.
     */
    private Registry mRegistry = null;

    public RmiServer(String name) {
        // A null host makes doStart create a local registry instead of contacting a remote one.
        this(name, (String) null);
    }

    public RmiServer(String name, String registry_host) {
        // 1099 is the standard RMI registry port.
        this(name, registry_host, 1099);
    }

    public RmiServer(String name, int registry_port) {
        this(name, null, registry_port);
    }

    public RmiServer(String name, String registry_host, int registry_port) {
        mName = name;
        mRegistryHost = registry_host;
        mRegistryPort = registry_port;
    }

    /**
     * Builds a source-level type name, because Class.getName gives "[[I" for int[][]; the
     * recursion yields getTypeStr(int[]) + "[]", then "int" + "[]" + "[]", giving "int[][]".
     */
    private static String getTypeStr(Class type) {
        if (type.isArray()) {
            Class elem_type = type.getComponentType();
            return getTypeStr(elem_type) + "[]";
        }
        return type.getName();
    }

    static Class createInterface(Exposer exposer) throws Compiler.CompilerException {
        String code = "";
        // For an exposed interface named Motor this gives MotorStub, placed in the same package.
        String class_name = exposer.getInterface().getSimpleName() + "Stub";
        String package_name = exposer.getInterface().getPackage().getName();
            if (package_name != null && package_name.length() > 0) {
                code += "package " + package_name + ";\n";
            }
            code += "public interface " + class_name + " extends java.rmi.Remote {\n";

        ArrayList<String> methods = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        for (Method m: exposer.getMethods()) {
            int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers)) {
                String method_declaration = "public " + getTypeStr(m.getReturnType()) + " " + m.getName() + "(";
                for (int i = 0; i < m.getParameterTypes().length; i++) {
                    Class par_type = m.getParameterTypes()[i];
                    if (i > 0) {
                        method_declaration += ",";
                    }
                    // Parameters are named par1, par2 and so on, so move(double,int) becomes
                    // "public void move(double par1,int par2) throws java.rmi.RemoteException;".
                    method_declaration += getTypeStr(par_type) + " par" + (i+1);
                }
                method_declaration += ")" + " throws java.rmi.RemoteException;\n";
                methods.add(method_declaration);
                names.add(m.getName());
            }
        }
        if (methods.size() > 0) {
            // Declarations are emitted in the order of their method names, taken through a sort
            // index array, so the generated source does not follow reflection order.
            int [] indexes = Sorter.getSortIndexes(names.toArray(new String[]{}));
            for (int i = 0; i < indexes.length; i++) {
                code += methods.get(indexes[i]);
             }
        }

        code += "}";

        Logger.trace(exposer, "Creating RMI interface:\n" + code);
        if (package_name != null && package_name.length() > 0) {
            // The compiler and Class.forName need the fully qualified name.
            class_name = package_name + "." + class_name;
        }
        Class ret = Compiler.compileClass(class_name, code);
        // test if class can be loaded
        try {
            // Loads and initialises the class through the compiled class's own loader; a failure
            // is only printed and the compiled class is still returned.
            Class c = Class.forName(class_name, true, ret.getClassLoader());
            System.out.println(c);
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return ret;
    }

    private Class createInterface() throws Compiler.CompilerException {
        return createInterface(this);
    }

    private Object createProxy() {
        RmiProxyListener proxy_listener = new RmiProxyListener();
        return Proxy.newInstance(mRmiInterfaceClass, proxy_listener);
    }

    protected class RmiProxyListener implements Proxy.ProxyListener {
        public Object execute(Object instance, String method_name, Object[] args)throws Throwable {
            log("Execute method: " + method_name, Level.FINER);
            Class[] arg_types = null;
            Object ret = null;
            try {
                // A BaseException is rewrapped as RemoteException, the exception the generated
                // interface declares; other throwables pass through unchanged.
                ret = RmiServer.this.execute(method_name, args);
            } catch (BaseException ex) {
                log("Exception executing method: " + method_name + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                throw new RemoteException(ex.getMessage(), ex);
            }
            log("Finished executing method: " + method_name, Level.FINEST);
            return ret;
        }
    }

    private Registry mLocalRegistry = null;

    @Override
    protected void doStart() throws BaseException {
        try {
            if (mRmiInterfaceClass == null) {
                mRmiInterfaceClass = createInterface();
            }
            if (mRmiProxy == null) {
                mRmiProxy = createProxy();
            }
            // Port 0 lets RMI choose an anonymous port for the exported object.
            Remote stub = UnicastRemoteObject.exportObject((Remote) mRmiProxy, 0);

            if (mRegistryHost != null) {
                mRegistry = LocateRegistry.getRegistry(mRegistryHost, mRegistryPort);
            } else {
                // The local registry is created once per instance and reused on restart, since
                // creating a second registry on the same port fails.
                if (mLocalRegistry == null) {
                    mLocalRegistry = LocateRegistry.createRegistry(mRegistryPort);
                }
                mRegistry = mLocalRegistry;
            }

            // rebind replaces any object already bound under this name.
            mRegistry.rebind(mName, stub);
            this.log("Started server: ready to accept requests");
        } catch (Exception ex) {
            // Any failure unexports the proxy so no exported object is left behind before
            // ExternalException is thrown.
            unexportProxy();
            throw new ExternalException(ex);
        }
    }

    @Override
    protected void doStop() {
        try {
            if (mRegistry != null) {
                mRegistry.unbind(mName);
                mRegistry = null;
            }
        } catch (Exception ex) {
        } finally {
            // Runs even when unbind fails; unbind errors are ignored.
            unexportProxy();
        }
    }

    private void unexportProxy() {
        if (mRmiProxy != null) {
            try {
                // Passing true unexports even while calls are in progress; NoSuchObjectException
                // occurs when the proxy was never exported, for example after a failure before
                // export.
                UnicastRemoteObject.unexportObject((Remote) mRmiProxy, true);
            } catch (NoSuchObjectException ex) {
            }
            mRmiProxy = null;
        }
    }

    /**
     * Always disables exporting properties, whatever the given value
     */
    @Override
    public void setExportProperties(boolean value) {
        super.setExportProperties(false);
    }
}
