package unlimited.fc.product;

/**
 * Display names of the product's service types, indexed by ServiceType's ids (0 is an unknown service).
 */
public class ProductNames {

    public static final String[] SERVICE_TYPE_NAMES = {
        "Unknown", "Service 1", "Service 2", "Service 3", "Service 4", "Service 5", "Service 6", "Service 7",
        "Service 8", "Service 9", "Service 10", "Service 11", "Service 12", "Service 13", "Service 14", "Service 15"
    };
}
