// Stand-in for the host class net.minecraft.ResourceLocationException: what an invalid resource id throws.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
