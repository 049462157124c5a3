/*
 * At deployment the container creates this singleton eagerly, and its PostConstruct step persists
 * one CSEBase row keyed by SystemPolicies.CSE_ID. ResourceProceduresDaoImpl later reads that row
 * back as the table's single result.
 */
package cdot.onem2m.platform.cseProvisioning.business;

import cdot.onem2m.platform.receiverActions.resourceProcedures.jpa.ResourceCsebase;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Stores this CSE's CSEBase record at startup, before the protocol bindings start.
 */
@Singleton
@Startup
public class DBInitialiser {

    @PersistenceContext
    EntityManager entityManager;

    @PostConstruct
    public void initialize() {
        ResourceCsebase cseBase = new ResourceCsebase();
        cseBase.setCse_id(SystemPolicies.CSE_ID);
        entityManager.persist(cseBase);
    }
}
