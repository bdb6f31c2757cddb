/*
 * Maps an integer service type id to its display name, taken from the
 * ProductNames.SERVICE_TYPE_NAMES array at the index equal to the id. The SLOT constants list the
 * ids that have their own entry.
 */
package unlimited.fc.client;

import unlimited.fc.product.ProductNames;

/**
 * Service type identifiers and their display names.
 */
public class ServiceType {

    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;
    public static final int SLOT_7 = 7;
    public static final int SLOT_8 = 8;
    public static final int SLOT_9 = 9;
    public static final int SLOT_15 = 15;

    /**
     * Each listed id returns the array element with the same index, so the array needs at least 16
     * elements for id 15 to resolve.
     */
    public static final String lookupName(int id) {
        switch (id) {
            case SLOT_1:
                return ProductNames.SERVICE_TYPE_NAMES[1];
            case SLOT_2:
                return ProductNames.SERVICE_TYPE_NAMES[2];
            case SLOT_3:
                return ProductNames.SERVICE_TYPE_NAMES[3];
            case SLOT_4:
                return ProductNames.SERVICE_TYPE_NAMES[4];
            case SLOT_5:
                return ProductNames.SERVICE_TYPE_NAMES[5];
            case SLOT_6:
                return ProductNames.SERVICE_TYPE_NAMES[6];
            case SLOT_7:
                return ProductNames.SERVICE_TYPE_NAMES[7];
            case SLOT_8:
                return ProductNames.SERVICE_TYPE_NAMES[8];
            case SLOT_9:
                return ProductNames.SERVICE_TYPE_NAMES[9];
            case SLOT_15:
                return ProductNames.SERVICE_TYPE_NAMES[15];
            // Any id not listed, including 0, 10 to 14 and negative ids, falls back to element 0
            // instead of throwing.
            default:
                return ProductNames.SERVICE_TYPE_NAMES[0];
        }
    }
}
