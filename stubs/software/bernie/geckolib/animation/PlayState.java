// Stand-in for the host class software.bernie.geckolib.animation.PlayState: declares only what the mod uses.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP;
}
