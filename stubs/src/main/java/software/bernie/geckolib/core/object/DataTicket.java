// Stand-in for GeckoLib 4's software.bernie.geckolib.core.object.DataTicket (not the real class).
package software.bernie.geckolib.core.object;

/**
 * This stub has no equals or hashCode, so two tickets match only when they are the same object;
 * GeckoLib's DataTicket compares them by id and type.
 */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public String id() {
        return id;
    }

    public Class<? extends D> objectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return "DataTicket{" + id + "}";
    }
}
