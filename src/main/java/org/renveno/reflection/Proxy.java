package org.renveno.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Creates objects implementing an interface whose calls are handed to a ProxyListener, by method
 * name and arguments.
 */
public class Proxy {

    public interface ProxyListener {
        /**
         * @param args the call's arguments, or null for a call without arguments
         */
        Object execute(Object instance, String method_name, Object[] args) throws Throwable;
    }

    public static Object newInstance(Class interf, final ProxyListener listener) {
        return java.lang.reflect.Proxy.newProxyInstance(interf.getClassLoader(), new Class[]{interf}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "Proxy of " + interf.getName();
                    }
                }
                return listener.execute(proxy, method.getName(), args);
            }
        });
    }
}
