package org.renveno.protocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.Proxy;

/**
 * RMI client factory
 */
public class RmiClient {
    /**
     * Get server's reference
     *
     * @param host host name
     * @param port port number
     * @param name name
     * @return server's remote reference
     * @throws BaseException Server exception
     */
    public static Remote getServerReference(String host, int port, String name) throws BaseException {
        // getRegistry only builds a stub. list() contacts the registry, so an unreachable host
        // fails here rather than at first use. The result is discarded.
        try {
            Registry registry = LocateRegistry.getRegistry(host, port);
            // List remote services
            registry.list();
            return registry.lookup(name);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
    }

    /**
     * Generated RMI interface per server class, built once and then reused.
     */
    static final HashMap<Class, Class> mMap = new HashMap<Class, Class>();

    private static synchronized Class createInterface(Class cls) throws org.renveno.reflection.Compiler.CompilerException {
        if (mMap.containsKey(cls) == false) {
            Exposer exposer = new Exposer();
            exposer.setInterface(cls, cls);
            Class ret = RmiServer.createInterface(exposer);
            mMap.put(cls, ret);
        }
        return mMap.get(cls);
    }

    /**
     * Create proxy of given interface to server on default registry port
     *
     * @param host            host name
     * @param server_name     server name
     * @param server_class    server's class
     * @param proxy_interface proxy interface
     * @return proxy instance
     * @throws BaseException proxy exception (connection, etc.)
     */
    public static Object createProxy(String host, String server_name, Class server_class, Class proxy_interface) throws BaseException {
        return createProxy(host, Registry.REGISTRY_PORT, server_name, server_class, proxy_interface);
    }

    /**
     * Create proxy of given interface to server on given port
     *
     * @param host            host name
     * @param port            server port
     * @param name            server name
     * @param server_class    server's class
     * @param proxy_interface proxy interface
     * @return proxy instance
     * @throws BaseException proxy exception (connection, etc.)
     */
    public static Object createProxy(String host, int port, String name, Class server_class, Class proxy_interface) throws BaseException {
        // During lookup the context loader is switched to the generated interface's loader. The
        // finally block restores the caller's loader on every path.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Remote server;
        try {
            Class interf = createInterface(server_class);
            Thread.currentThread().setContextClassLoader(interf.getClassLoader());
            server = getServerReference(host, port, name);
        } catch (BaseException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ExternalException(ex);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }

        RmiClientProxyListener proxy_listener = new RmiClientProxyListener(server);

        return Proxy.newInstance(proxy_interface, proxy_listener);
    }

    private static class RmiClientProxyListener implements Proxy.ProxyListener {
        Remote mServer;

        RmiClientProxyListener(Remote server) {
            mServer = server;
        }

        /**
         * Methods are matched by name and argument count, so primitive parameters take their
         * wrapped arguments. No such method surfaces as ExternalException.
         */
        public Object execute(Object instance, String method_name, Object[] args) throws Throwable {
            try {
                Method m = null;
                for (Method method : mServer.getClass().getMethods())
                    if (method.getName().equals(method_name) && method.getParameterCount() == (args == null ? 0 : args.length))
                        m = method;
                if (m == null)
                    throw new NoSuchMethodException(method_name);
                Object ret = m.invoke(mServer, args);
                return ret;
            } catch (InvocationTargetException ex) {
                // Unwraps ServerException, then RemoteException, to rethrow a BaseException raised
                // by the server unchanged. Any other chain is wrapped at the deepest level
                // reached.
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof ServerException) {
                    ServerException server_exception = (ServerException) cause;
                    cause = server_exception.detail;
                    if (cause != null && cause instanceof RemoteException) {
                        RemoteException remote_exception = (RemoteException) cause;
                        cause = remote_exception.detail;
                        if (cause != null && cause instanceof BaseException) {
                            throw (BaseException) cause;
                        } else {
                            throw new ExternalException(remote_exception);
                        }
                    } else {
                        throw new ExternalException(server_exception);
                    }
                } else {
                    throw new ExternalException(ex);
                }
            } catch (Exception ex) {
                throw new ExternalException(ex);
            }
        }
    }

}
