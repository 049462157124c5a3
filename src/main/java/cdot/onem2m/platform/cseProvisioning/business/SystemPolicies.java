package cdot.onem2m.platform.cseProvisioning.business;

/**
 * Settings of this CSE.
 */
public class SystemPolicies {

    /** This CSE's ID. */
    public static final String CSE_ID = "/CSE001";
}
