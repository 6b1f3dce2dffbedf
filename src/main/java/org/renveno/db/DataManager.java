/*
 * Wraps one JPA EntityManager for a named persistence unit and offers lookup, query, persist,
 * refresh, remove, clear and drop calls. Most calls report failure by returning null or false,
 * printing the exception to standard error and keeping it for getLastException. Each such call
 * first runs checkConnected, which rebuilds the factory and manager when the manager is missing or
 * closed, then clears the last exception. Query text is built from the entity's simple class name,
 * field texts are checked by isField or isOrderField before being joined in, and values are bound
 * as positional parameters. Writes run in a transaction that is rolled back on failure while the
 * manager is still open.
 */
package org.renveno.db;

import java.lang.reflect.Array;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.renveno.Disposable;

/**
 * Manager handling persistence of data objects.
 */
public class DataManager implements Disposable
{
  /**
   * Factory and manager are replaced together by createEntityManager; dispose closes both but
   * keeps the references, and a later call rebuilds them because the closed manager fails
   * isConnected.
   */
  private EntityManagerFactory emf = null;
  private EntityManager        em  = null;
  private String              pu  = null;

  /**
   * Connects at construction, so a unit that cannot be opened fails here with
   * DbConnectionException rather than on the first call.
   */
  public DataManager(String pu) throws DbException.DbConnectionException
  {
    this.pu = pu;
    createEntityManager();
  }

  /**
   * Reconnects first if needed; a manager reference kept across calls may later be closed and
   * replaced.
   */
  public EntityManager getEntityManager() throws DbException.DbConnectionException
  {
    checkConnected();
    return em;
  }

  /**
   * Closes whatever is still open before building new ones from the unit name; any failure,
   * including an unknown unit, is wrapped with that name.
   */
  private void createEntityManager() throws DbException.DbConnectionException
  {
    try
      {
        if(em!=null && em.isOpen())
          em.close();
        if(emf!=null && emf.isOpen())
          emf.close();
        emf = Persistence.createEntityManagerFactory(pu);
        em = emf.createEntityManager();
      }
    catch(Exception ex)
      {
        throw new DbException.DbConnectionException(pu,ex);
      }
  }

  /**
   * Each close is guarded on its own, so a null or failing manager still lets the factory close.
   */
  public void dispose()
  {
    try
      {
        em.close();
      }
    catch (Exception ex)
      {
        //silent
      }
    try
      {
        emf.close();
      }
    catch (Exception ex)
      {
        //silent
      }
  }

  protected void log(String message)
  {
    System.err.println(message);
  }
  
  /**
   * Shared failure path for every data call: remembers the exception and prints it through log.
   */
  private void onException(Exception ex)
  {
    mLastException = ex;
    log(ex.toString());
  }
  
  private Exception mLastException = null;
  
  public void resetLastException()
  {
    mLastException = null;
  }
  
  public Exception  getLastException()
  {
    return mLastException;
  }

  /**
   * Native SQL on the upper-cased simple class name, e.g. class Person runs "drop table PERSON".
   */
  public synchronized void dropTable(Class c)
  {
    try
    {
      checkConnected();
      resetLastException();
      em.getTransaction().begin();
      // drop table
      String jpql = "drop table " + c.getSimpleName().toUpperCase();
      Query  query = em.createNativeQuery(jpql);

      query.executeUpdate();
      em.getTransaction().commit();
    }
    catch(Exception e)
    {
      // Rollback is tried only while the manager is open; its own failure is ignored so the
      // original error is the one recorded.
      if(isConnected())
      {
        try
        {
          em.getTransaction().rollback();
        }
        catch(Exception ex)
        {
          // silent;
        }
      }
      onException(e);
    }
  }

  /**
   * JPQL bulk delete, so the entity name (simple class name) is used, not a table name.
   */
  public synchronized void clearTable(Class c)
  {
    try
    {
      checkConnected();
      resetLastException();
      em.getTransaction().begin();
      // clear table
      String jpql = "DELETE FROM " + c.getSimpleName();
      Query  query = em.createQuery(jpql);

      query.executeUpdate();
      em.getTransaction().commit();
    }
    catch(Exception e)
    {
      if(isConnected())
      {
        try
        {
          em.getTransaction().rollback();
        }
        catch(Exception ex)
        {
          // silent;
        }
      }
      onException(e);
    }
  }
  
  /**
   * Returns null both for no match and for failure; getLastException tells the two apart.
   */
  public Object getSingleObject(Class c,Object id)
  {
    try
    {
      checkConnected();
      resetLastException();
      return em.find(c,id);
    }
    catch(Exception e)
    {
      onException(e);
      return null;
    }
  }
  
  private Object getSingleObject(String jpql)
  {
    return querySingle(jpql);
  }
  
  /**
   * Takes the first element of the result list instead of requiring exactly one, so several
   * matches give the first and none gives null without an exception.
   */
  private Object querySingle(String jpql, Object... params)
  {
    try
    {
      checkConnected();
      resetLastException();
      
      Query query = createQuery(jpql, params);
      List result  = query.getResultList();
      
      if(result.isEmpty())
        return null;
      return result.get(0);
    }
    catch(Exception e)
    {
      onException(e);
      return null;
    }
  }
  
  private Object[] getMultipleObjects(String jpql)
  {
    return getMultipleObjects(jpql,null);
  }
  
  private <T extends Object> T[] getMultipleObjects(String jpql,Class c)
  {
    return this.<T>queryMultiple(jpql, c);
  }
  
  /**
   * An empty result gives null, not an empty array. With c the array has that component type, e.g.
   * Person.class gives a Person[]; with c null it is an Object[].
   */
  private <T extends Object> T[] queryMultiple(String jpql, Class c, Object... params)
  {
    try
    {
      checkConnected();
      resetLastException();
      
      Query query = createQuery(jpql, params);
      List result  = query.getResultList();
      
      if(result.isEmpty())
        return null;
      if(c==null)
        return (T[])result.toArray(new Object[0]);
      return (T[])result.toArray((T[])Array.newInstance(c, 0));
    }
    catch(Exception e)
    {
      onException(e);
      return null;
    }
  }

  /**
   * Creates a JPQL query binding the given values to the positional parameters ?1, ?2, ...
   */
  private Query createQuery(String jpql, Object[] params)
  {
    // Element i of params binds to ?(i+1), e.g. {"Ann"} sets ?1 to "Ann"; null params binds
    // nothing.
    Query query = em.createQuery(jpql);

    if(params!=null)
      for(int i = 0; i < params.length; i++)
        query.setParameter(i + 1, params[i]);
    return query;
  }

  /**
   * Tells whether the given text is a (possibly dotted) field path.
   */
  private static boolean isField(String field)
  {
    // start is true at the beginning and after each dot, requiring an identifier start there.
    // Traced: "address.city" passes; ".a" and "a..b" fail on a dot at a start, "1a" fails on the
    // digit, and "a." fails at the final check.
    if(field==null || field.length()==0)
      return false;
    boolean start = true;
    for(char ch : field.toCharArray())
    {
      if(ch=='.')
      {
        if(start)
          return false;
        start = true;
      }
      else if(start ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch))
        return false;
      else
        start = false;
    }
    return !start;
  }

  /**
   * Tells whether the given text is a field path with an optional ASC/DESC direction.
   */
  private static boolean isOrderField(String field)
  {
    if(field==null)
      return false;
    // Trimmed and split on whitespace: "name" and "name desc" pass, "name desc x" and "name
    // sideways" fail.
    String[] parts = field.trim().split("\\s+");
    if(parts.length==1)
      return isField(parts[0]);
    return parts.length==2 && isField(parts[0])
           && (parts[1].equalsIgnoreCase("ASC") || parts[1].equalsIgnoreCase("DESC"));
  }

  private void onInvalidField(String field)
  {
    onException(new IllegalArgumentException("Invalid field name: " + field));
  }
  
  public Object getSingleObject(Class c,String field,String value)
  {
    if(!isField(field))
    {
      onInvalidField(field);
      return null;
    }
    // The field is joined into the text only after isField accepted it; the value goes in as ?1.
    String jpql = "SELECT DISTINCT p FROM " + c.getSimpleName() + " p" + " WHERE p." + field + " = ?1";

    return querySingle(jpql, value);    
  }
 
  public Object getSingleObjectByName(Class c,String name)
  {
    return getSingleObject(c, "name", name);
  }
  
  public Object[] getMultipleObjects(Class c,String field,String value)
  {
    if(!isField(field))
    {
      onInvalidField(field);
      return null;
    }
    String jpql = "SELECT DISTINCT p FROM " + c.getSimpleName() + " p" + " WHERE p." + field + " = ?1";
           
    return queryMultiple(jpql, c, value);    
  }
  
  public Object[] getMultipleObjectsOrdered(Class c,String field,String value,String order_field)
  {
    if(!isField(field))
    {
      onInvalidField(field);
      return null;
    }
    if(!isOrderField(order_field))
    {
      onInvalidField(order_field);
      return null;
    }
    // order_field follows "p.", so "name DESC" becomes "ORDER BY p.name DESC".
    String jpql = "SELECT DISTINCT p FROM " + c.getSimpleName() + " p" + " WHERE p." + field + " = ?1" +
                  "  ORDER BY p." + order_field;
           
    return queryMultiple(jpql, c, value);    
  }
  
  public Object[] getAllObjects(Class c)
  {
    // No field to check here; an empty table yields null.
    String jpql = "SELECT DISTINCT p FROM " + c.getSimpleName() + " p";
    
    return getMultipleObjects(jpql,c);
  }
  
  public Object[] getAllObjectsOrdered(Class c,String field)
  {
    if(!isOrderField(field))
    {
      onInvalidField(field);
      return null;
    }
    String jpql = "SELECT DISTINCT p FROM " + c.getSimpleName() + " p" + " ORDER BY p." + field;

    return getMultipleObjects(jpql,c);
  }
  
  public Object[] getAllObjectsOrderedByName(Class c)
  {
    return getAllObjectsOrdered(c,"name");
  }
  
  public synchronized boolean persist(Object obj)
  {
    try
      {
        checkConnected();
        resetLastException();
        em.getTransaction().begin();
        // Commits at once, so the object is written before this returns true.
        em.persist(obj);
        em.getTransaction().commit();
        return true;
      }
    catch(Exception e)
      {
        if(isConnected())
          {
            try
              {
                em.getTransaction().rollback();
              }
            catch(Exception ex)
              {
                // silent;
              }
          }
        onException(e);
        return false;
      }
  }
  
  public synchronized boolean refresh(Object obj)
  {
    try
      {
        checkConnected();
        resetLastException();
        // Runs outside a transaction; an object not managed by this manager ends up here as false
        // with the exception recorded.
        em.refresh(obj);
        return true;
      }
    catch(Exception e)
      {
        onException(e);
        return false;
      }
  }

  public synchronized boolean remove(Object obj)
  {
    try
      {
        checkConnected();
        resetLastException();
        em.getTransaction().begin();
        em.remove(obj);
        em.getTransaction().commit();
        return true;
      }
    catch(Exception e)
    {
      if(isConnected())
      {
        try
        {
          em.getTransaction().rollback();
        }
        catch(Exception ex)
        {
          // silent;
        }
      }
      onException(e);
      return false;
    }
  }
  
  /**
   * A failed rebuild throws DbConnectionException, which each data call catches and records as its
   * last exception.
   */
  private void checkConnected() throws DbException.DbConnectionException
  {
    if(!isConnected()) 
      createEntityManager();
  }
  
  private boolean isConnected()
  {
    return (em!=null)&&(em.isOpen());
  }
}
