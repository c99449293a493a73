// Stand-in for the host class software.bernie.geckolib.constant.dataticket.DataTicket: declares only what the mod uses.
package software.bernie.geckolib.constant.dataticket;

/** A typed key for the extra data of an animation state; each ticket is its own key. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public String id() { return id; }
    public Class<? extends D> objectType() { return objectType; }

    @Override
    public String toString() { return "DataTicket[" + id + "]"; }
}
