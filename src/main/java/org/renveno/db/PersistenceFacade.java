/*
 * Creates and caches JPA entity managers by persistence-unit name, and keeps every factory it
 * opens so that dispose can close them together. The provider is detected on first use by probing
 * for EclipseLink, TopLink and Hibernate classes, in that order. The five-argument overload turns
 * JDBC connection settings into the provider's own property keys, then delegates to the map-based
 * overload. The Derby helpers only build a URL and a driver name before taking the same path. All
 * state is static, so every caller in the class loader shares one cache.
 */
package org.renveno.db;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.renveno.BaseException;

public class PersistenceFacade {
    
    /**
     * Every factory created by getEntityManager, in creation order; only dispose closes and clears
     * them.
     */
    private static ArrayList<EntityManagerFactory> emfs = new ArrayList<EntityManagerFactory>();
    /**
     * Maps a persistence-unit name to its most recently created manager; a later call with a
     * property map replaces the entry.
     */
    private static Hashtable ems=new Hashtable();
    
    /**
     * Null until setProvider or resolveProvider sets it; the getEntityManager overloads resolve it
     * on first use.
     */
    private static PersistenceProvider provider = null;
    
    public enum PersistenceProvider {
        toplink,
        hibernate,
        eclipselink
    };
    
    public static final String TOPLINK_PROVIDER_STR = 
            "oracle.toplink.essentials.PersistenceProvider";
    
    public static final String HIBERNATE_PROVIDER_STR = 
            "org.hibernate.ejb.HibernatePersistence";
    
    public static final String ECLIPSELINK_PROVIDER_STR = 
            "org.eclipse.persistence.jpa.PersistenceProvider";
    
    public static void setProvider(PersistenceProvider provider) {
        PersistenceFacade.provider = provider;
    }
    
    public static PersistenceProvider getProvider() {
        return provider;
    }
    
    /**
     * Tries each provider class in turn and keeps the first that loads, so EclipseLink wins when
     * several are on the classpath. It throws only when all three fail, and wraps the first
     * failure.
     */
    public static void resolveProvider() throws BaseException {
        try {
            Class.forName(ECLIPSELINK_PROVIDER_STR);
            provider = PersistenceProvider.eclipselink;
        }
        catch(Exception ex1) {
            try {
                Class.forName(TOPLINK_PROVIDER_STR);
                provider = PersistenceProvider.toplink;
            }
            catch(Exception ex2) {
                try {
                    Class.forName(HIBERNATE_PROVIDER_STR);
                    provider = PersistenceProvider.hibernate;
                }
                catch(Exception ex3) {
                    throw new DbException.DriverLoadException(ex1);
                }
            }
        }
    }
    
    /**
     * Closes every cached manager that is still open, then every factory created since the last
     * dispose, including factories whose manager was replaced in the cache, and empties both caches.
     */
    public static void dispose() {
        
        EntityManager em = null;
        
        Enumeration enumer = ems.elements();
        while(enumer.hasMoreElements()) {
            em = (EntityManager)enumer.nextElement();
            if( em.isOpen() )
                em.close();
        }
        
        for(EntityManagerFactory emf: emfs) {
            emf.close();
        }
        emfs.clear();
        ems.clear();
    }
    
    public static EntityManager getEntityManager(String persistence_unit) throws BaseException {
        return getEntityManager(persistence_unit, null);
    }
    
    /**
     * The cached manager is reused only when no map is given. Any non-null map, even an empty one,
     * builds a new factory and manager with those properties and overwrites the cache entry, so
     * the next call without a map returns that new manager.
     */
    public static EntityManager getEntityManager(String persistence_unit, Map map) throws BaseException {
        
        if( provider == null )
            resolveProvider();
        
        EntityManager em = (EntityManager)ems.get(persistence_unit);
        
        if (em == null || map != null) {
            EntityManagerFactory emf = Persistence.createEntityManagerFactory( persistence_unit, map);
            em = (EntityManager) emf.createEntityManager();
            emfs.add(emf);
            ems.put(persistence_unit,em);
        }
        return em;
    }

    /**
     * Only non-null arguments become properties, so absent ones fall back to the persistence
     * unit's own settings. TopLink and EclipseLink share key names prefixed with the enum
     * constant's name; for example, eclipselink gives "eclipselink.jdbc.url". Each provider also
     * gets a schema-generation setting. Because a map is always passed, every call creates a new
     * factory.
     */
    public static EntityManager getEntityManager(String persistence_unit,
                                                 String url,
                                                 String driver,
                                                 String usr,
                                                 String pwd) throws BaseException {
        
        if( provider == null )
            resolveProvider();
        
        Map map = new HashMap();
        
        switch(provider) {
            case toplink:
            case eclipselink:
                
                if( usr != null )
                    map.put(provider.toString() + ".jdbc.user", usr);

                if( pwd != null )
                    map.put(provider.toString() + ".jdbc.password", pwd);

                if( url != null )
                    map.put(provider.toString() + ".jdbc.url", url);

                if( driver != null )
                    map.put(provider.toString() + ".jdbc.driver", driver);
                
                map.put(provider.toString() + ".ddl-generation", "create-tables");
                break;
            case hibernate:
                
                if( usr != null )
                    map.put("hibernate.connection.username", usr);

                if( pwd != null )
                    map.put("hibernate.connection.password", pwd);

                if( url != null )
                    map.put("hibernate.connection.url", url);

                if( driver != null )
                    map.put("hibernate.connection.driver_class", driver);
                
                map.put("hibernate.hbm2ddl.auto", "update");
        }
        
        return getEntityManager(persistence_unit, map);
    }
    
    public static EntityManager getDerbyClientEntityManager(String persistence_unit,
                                                            String server,
                                                            int port,
                                                            String db_name,
                                                            String usr,
                                                            String pwd) throws BaseException {
        
        // For server "db1", port 1527 and db_name "shop", this appends
        // "//db1:1527/shop;create=true" to the prefix; create=true asks Derby to create the
        // database if it does not exist.
        String url = DerbyClient.DERBY_URL_PREFIX + "//" + server + ":" + port + "/" + db_name + ";create=true";
        
        return getEntityManager(persistence_unit, url, DerbyClient.DERBY_CLIENT_DRIVER, usr, pwd);
    }
    
    public static EntityManager getDerbyEmbeddedEntityManager(String persistence_unit,
                                                              String db_name,
                                                              String usr, 
                                                              String pwd ) throws BaseException {
        
        // The database name follows the prefix directly, with no host or port, and is paired with
        // the embedded driver.
        String url = DerbyClient.DERBY_URL_PREFIX + db_name + ";create=true";
        return getEntityManager(persistence_unit, url,  DerbyEmbedded.DERBY_EMBEDDED_DRIVER, usr, pwd);
    }
}
