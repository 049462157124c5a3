/*
 * Serves JPA reads of resource records as a stateless bean; the container injects its
 * EntityManager, and the class-level @EJB declares a reference under a java:global name.
 */
package cdot.onem2m.platform.receiverActions.resourceProcedures;

import cdot.onem2m.platform.receiverActions.resourceProcedures.interfaces.ResourceProceduresDao;
import cdot.onem2m.platform.receiverActions.resourceProcedures.jpa.ResourceCsebase;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Reads resource records through JPA; bound at java:global/ResourceProceduresDaoImpl.
 */
@Stateless
@EJB(name = "java:global/ResourceProceduresDaoImpl", beanInterface = ResourceProceduresDao.class)
public class ResourceProceduresDaoImpl implements ResourceProceduresDao<ResourceCsebase> {

    @PersistenceContext
    EntityManager entityManager;

    @Override
    public ResourceCsebase getSelfCseBaseInfo() {
        // getSingleResult throws NoResultException on an empty table and NonUniqueResultException
        // on more than one row, so this needs exactly the one row DBInitialiser stores.
        return entityManager.createQuery("select c from ResourceCsebase c", ResourceCsebase.class)
                .getSingleResult();
    }
}
