package cdot.onem2m.platform.receiverActions.resourceProcedures.interfaces;

import cdot.onem2m.platform.receiverActions.resourceProcedures.jpa.ResourceCsebase;

/**
 * Resource records of the CSE.
 */
public interface ResourceProceduresDao<T> {

    /** This CSE's own CSEBase record. */
    ResourceCsebase getSelfCseBaseInfo();
}
