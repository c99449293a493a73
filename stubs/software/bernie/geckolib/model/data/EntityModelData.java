// Stand-in for the host class software.bernie.geckolib.model.data.EntityModelData: declares only what the mod uses.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
