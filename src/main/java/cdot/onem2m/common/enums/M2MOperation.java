/*
 * Maps each oneM2M operation to the integer a primitive's op member carries; for example, RETRIEVE
 * is 2.
 */
package cdot.onem2m.common.enums;

/**
 * oneM2M operations and their codes.
 */
public enum M2MOperation {
    CREATE(1), RETRIEVE(2), UPDATE(3), DELETE(4), NOTIFY(5);

    private final int operationId;

    M2MOperation(int operationId) {
        this.operationId = operationId;
    }

    public int getOperationId() {
        return operationId;
    }
}
