/**
 * What the collision pass reads of anything that can touch the player: Actor, ParticleEffect and
 * Sprite. Boxes are top, left, right, bottom in pixels; zone z is live while bit 1 << (z - 1) of
 * getLiveZones is set.
 */
public interface Animation {

    /** True once the thing is gone, so it leaves the collision lists. */
    boolean isGone();

    int getLiveZones();

    boolean readInto(int[] box, int offset, int zone);

    /** It was hit for this damage. */
    void hit(int damage);

    /** 0: the damage it deals. */
    int getDamage(int which);

    /** The player touches it. */
    void touch();
}
