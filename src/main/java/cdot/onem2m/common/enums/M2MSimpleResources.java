/*
 * Maps resource types to the integer a request's ty member carries; AE is 2, as the tests use.
 */
package cdot.onem2m.common.enums;

/**
 * oneM2M resource types and their codes.
 */
public enum M2MSimpleResources {
    AE(2);

    private final int m2mResourceTypes;

    M2MSimpleResources(int m2mResourceTypes) {
        this.m2mResourceTypes = m2mResourceTypes;
    }

    public int getM2MResourceTypes() {
        return m2mResourceTypes;
    }
}
