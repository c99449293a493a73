// Stand-in for the host class software.bernie.geckolib.constant.dataticket.DataTicket: declares only what the mod uses.
package software.bernie.geckolib.constant.dataticket;

/** A typed key for the extra data of an animation state; each ticket is its own key. */
public class DataTicket<D> {
    public DataTicket(String id, Class<? extends D> objectType) {
    }
}
