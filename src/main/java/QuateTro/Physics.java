package QuateTro;

/**
 * A body of the pool table: a ball (type 1), a pocket (2), a cushion segment (8), a cushion end
 * post (16), or a body that only carries a sprite (0x200: the cue stick and the ghost ball).
 * Positions are 14-bit fixed point with y pointing up, so a body is drawn at
 * (Game.baseX + (x >> 14), Game.baseY + (-y >> 14)).
 */
final class Physics {
    /** Cushion segments (type 8) as the level records add them. */
    static Physics[] bodySlots;
    /** Cushion end posts (type 16). */
    static Physics[] bodyList;
    /** Pockets, linked by nextNode. */
    static Physics head;
    /** Balls, linked by nextNode, the cue ball first. */
    static Physics firstNode;
    /** Bodies that still run a step of their own (advance), linked by nextInit. */
    static Physics headNode;
    /** The body met at the last contact of a look-ahead step. */
    static Physics contact;
    /** The ball met first by the look-ahead of the aim preview. */
    static Physics target;
    /** Marks a bounce point in the computer player's shot channels. */
    static Physics sentinel;
    /** The look-ahead bodies that sweep steps. */
    static Physics[] bodies;
    /** Set while a look-ahead step still has motion. */
    static int busy;
    /** Bodies still moving after the last simulate call. */
    static int movingCount;

    int type;
    Actor sprite;
    /** Ball number 0..15, or the record kind of other bodies. */
    int typeId;
    int x;
    int y;
    int[] velocity = new int[2];
    /** The list of all bodies that starts at Game.actorA. */
    Physics next;
    Physics nextNode;
    Physics nextInit;
    /** Look-ahead copy of this body. */
    Physics probe;
    boolean potted;
    boolean outOfPlay;
    boolean pinned;
    boolean locked;
    boolean done;
    /** Path of a ball dropping into a pocket; null while it is on the table. */
    int[] path;
    int state;
    int phase;
    /** 1 while this look-ahead body is the one a sweep moves. */
    int active;
    /** Home or target point; for a pocket the point to aim at, for a segment its start. */
    int[] bounds = new int[2];
    int[] offsets = new int[2];
    int[] vertices = new int[2];
    int[] normals = new int[2];
    /** Shot set up by Game.aimActor: direction, speed, spin speed and drag, side spin. */
    int[] basePos = new int[2];
    int[] offset = new int[2];
    int scale;
    int speed;
    int drag;
    int rotation;
    int spinX;
    int spinY;
    int spin;
    int[] spinAxis = new int[2];
    int timer;
    int angle;
    int[] source = new int[2];
    int[] dest = new int[2];

    Physics(int type, Actor sprite) {
        this.type = type;
        this.sprite = sprite;
    }

    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void shift(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    void update() {
    }

    void resetBody() {
    }

    void settle() {
    }

    void attach(Physics body) {
    }

    void advance(int ms) {
    }

    boolean hasMore() {
        return false;
    }

    /**
     * Steps the look-ahead bodies until the budget is used up (negative result) or a contact
     * stops the step (the budget left, Physics.contact set).
     */
    static int sweep(Physics[] list, int budget, boolean preview) {
        return -1;
    }

    /** Sweeps the active look-ahead body; 1016 or more of 1024 means a clear path. */
    static int sweep(Physics[] list, int budget, boolean a, boolean b, boolean c) {
        return 1024;
    }

    /** The acceleration needed after rolling the given length. */
    static int attenuate(int accel, int length) {
        return accel;
    }

    static boolean isOverlapping(Physics body) {
        return false;
    }

    static void simulate(int ms) {
    }

    static void clearList() {
    }

    static void reset() {
    }

    static void resetState() {
    }
}
