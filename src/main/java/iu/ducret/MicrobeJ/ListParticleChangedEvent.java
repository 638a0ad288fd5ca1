package iu.ducret.MicrobeJ;

/**
 * How a ListOfParticle changed: particles added (ADDED), removed (REMOVED, the removed ones are
 * the destroyed ones) or replaced by new ones (REPLACED: added and destroyed). CHANGED, the type
 * of the no-argument event, only says that the list changed.
 */
public class ListParticleChangedEvent {

    public static final int CHANGED = 0, ADDED = 1, REMOVED = 2, REPLACED = 3;
    private final int type;
    private final Particle[] particles, destroyed;

    public ListParticleChangedEvent() {
        this(CHANGED, null, null);
    }

    public ListParticleChangedEvent(int type, Particle[] particles) {
        // For REMOVED the given particles become the destroyed ones: getParticles() is then empty
        // and getParticles(true) returns them.
        this(type, type == REMOVED ? null : particles, type == REMOVED ? particles : null);
    }

    public ListParticleChangedEvent(int type, Particle[] particles, Particle[] destroyed) {
        this.type = type;
        // Both arrays are never null; a missing side becomes empty.
        this.particles = particles != null ? particles : new Particle[0];
        this.destroyed = destroyed != null ? destroyed : new Particle[0];
    }

    public int getType() {
        return type;
    }

    public Particle[] getParticles() {
        return getParticles(false);
    }

    /**
     * @param destroyed true for the particles taken out of the list, false for the new ones
     */
    public Particle[] getParticles(boolean destroyed) {
        return destroyed ? this.destroyed : particles;
    }
}
