/*
 * Persists Sample entities through DataManager on embedded Derby, then through a Derby network
 * server on a free port with an entity manager from PersistenceFacade. The first test clears the
 * table so rows left by earlier runs cannot change the count or collide on ids. It also expects a
 * second entity with an existing id to make persist return false and keep the exception.
 */
package org.renveno.db;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Entities persisted and queried through DataManager, with the persistence unit of
 * META-INF/persistence.xml in Derby.
 */
public class DataManagerTest {

    static Sample sample(int id, String name) {
        Sample s = new Sample();
        s.id = id;
        s.name = name;
        return s;
    }

    @Test
    public void persistedEntitiesAreFoundByIdFieldAndOrder() throws Exception {
        DerbyEmbedded.start();
        DataManager data = new DataManager("samples");
        try {
            data.clearTable(Sample.class);
            assertTrue(data.persist(sample(2, "lysozyme")));
            assertTrue(data.persist(sample(1, "buffer")));
            assertEquals("lysozyme", ((Sample) data.getSingleObject(Sample.class, 2)).name);
            assertEquals(2, ((Sample) data.getSingleObjectByName(Sample.class, "lysozyme")).id);
            Object[] all = data.getAllObjectsOrderedByName(Sample.class);
            assertEquals("buffer", ((Sample) all[0]).name);
            assertEquals(2, all.length);
            // Id 1 is already stored, so this persist is refused.
            assertFalse(data.persist(sample(1, "again")));
            assertNotNull(data.getLastException());
        } finally {
            data.dispose();
        }
    }

    @Test
    public void facadeReachesTheUnitThroughTheDerbyNetworkServer() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system, and the socket is closed again so the
        // Derby server can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { port = socket.getLocalPort(); }
        DerbyServer server = DerbyServer.createInstance();
        server.setServerAddress("127.0.0.1");
        server.setPort(port);
        server.start(false);
        try {
            javax.persistence.EntityManager em = PersistenceFacade.getDerbyClientEntityManager("facade", "127.0.0.1", port, "memory:facade", "lab", "lab");
            em.getTransaction().begin();
            em.persist(sample(3, "glycerol"));
            em.getTransaction().commit();
            // Clearing detaches the persisted instance, so find must load the entity again instead
            // of returning the object just persisted.
            em.clear();
            assertEquals("glycerol", em.find(Sample.class, 3).name);
            em.close();
        } finally {
            server.stop();
        }
    }
}

/** A sample held in a plate well, as an entity. */
@javax.persistence.Entity
class Sample {
    @javax.persistence.Id
    int id;
    String name;
}
