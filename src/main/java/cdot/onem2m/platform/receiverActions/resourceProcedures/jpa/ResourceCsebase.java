/*
 * Defines a JPA entity whose only column is its primary key cse_id, which DBInitialiser sets to
 * SystemPolicies.CSE_ID.
 */
package cdot.onem2m.platform.receiverActions.resourceProcedures.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The CSEBase resource record.
 */
@Entity
public class ResourceCsebase {

    @Id
    private String cse_id;

    public String getCse_id() {
        return cse_id;
    }

    public void setCse_id(String cse_id) {
        this.cse_id = cse_id;
    }
}
