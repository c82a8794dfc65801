package QuateTro;

/**
 * A body of the pool table: a ball (type 1), a pocket (2), a cushion segment (8), a cushion end
 * post (16), or a body that only carries a sprite (0x200: the cue stick and the ghost ball).
 * Positions are 14-bit fixed point with y pointing up, so a body is drawn at
 * (Game.baseX + (x >> 14), Game.baseY + (-y >> 14)). Velocities are fixed-point pixels per
 * second and times are milliseconds. Every ball has a look-ahead copy, its probe: the aim
 * preview, the break pre-simulation and the computer player's path tests move the probes, the
 * shot moves the balls themselves.
 */
final class Physics {
    /** Ball radius, 2.5 px. */
    private static final int RADIUS = 40960;
    /**
     * Centres DIAMETER (5 px) apart touch; nearer means overlap.
     */
    private static final int DIAMETER = 2 * RADIUS;
    /** A ball whose centre comes this close to a pocket's centre drops into it. */
    private static final int POCKET = 65536;
    /** Simulation step in milliseconds. */
    private static final int STEP = 5;
    /** Speed lost to rolling per millisecond: 30 px/s². */
    private static final int ROLL = (30 << 14) / 1000;
    /**
     * Cap after spring pushes: 300 px/s.
     */
    private static final int MAX_SPEED = 300 << 14;
    /** Share of the closing speed kept by a ball-ball contact (resolved at once only by the aim
     * preview) and by a cushion contact. */
    private static final int BALL_BOUNCE = 15565;
    /**
     * 11469/16384 is about 0.7; BALL_BOUNCE is about 0.95.
     */
    private static final int CUSHION_BOUNCE = 11469;
    /**
     * Ball-ball contact: speed change per step and per px of overlap (a contact lasts about
     * 15 ms), and the share of the separating speed damped on the way out.
     */
    private static final int SPRING = 60 << 14;
    /**
     * 1638/16384, a tenth.
     */
    private static final int DAMPING = 1638;
    /** Full strength sends a ball at 195 px/s (Game.aimActor); 2·ROLL/195² per px, 14-bit. */
    private static final int ROLL_PER_PX = (int) ((2L * 30 << 14) / (195 * 195));
    /** Glide of a ball put back on the table, px per frame. */
    private static final int GLIDE = 4 << 14;

    /** Cushion segments (type 8) as the level records add them. */
    static Physics[] bodySlots;
    /** Cushion end posts (type 16). */
    static Physics[] bodyList;
    /** Pockets, linked by nextNode. */
    static Physics firstPocket;
    /** Balls, linked by nextNode, the cue ball first. */
    static Physics firstBall;
    /** Balls whose probe moved in the break pre-simulation, linked by nextInit. */
    static Physics headNode;
    /** The body met at the last contact of a look-ahead step. */
    static Physics contact;
    /** The ball met by the look-ahead of the aim preview. */
    static Physics target;
    /** Marks a bounce point in the computer player's shot channels. */
    static Physics sentinel;
    /** The probes of all balls. */
    static Physics[] bodies;
    /** Set while a look-ahead step still has motion. */
    static int busy;
    /** Bodies still moving after the last simulate call. */
    static int movingCount;

    /**
     * The real balls in creation order; touching bit j refers to index j in the list being
     * stepped.
     */
    private static Physics[] balls;
    private static int ballCount;
    /**
     * Tails of the ball and pocket lists, for appending.
     */
    private static Physics lastBall;
    private static Physics lastPocket;
    /** The contact of nothing: type 0. */
    private static Physics none;
    /** The moving ball of the last contact. */
    private static Physics striker;
    /** Distance from a ball's centre to the cushion found by cushion(). */
    private static int depth;

    int type;
    Actor sprite;
    /** Ball number 0..15, or the record kind of other bodies. */
    int typeId;
    int x;
    int y;
    int[] velocity = new int[2];
    /** The list of all bodies that starts at Game.firstBody. */
    Physics next;
    Physics nextNode;
    /**
     * Links the balls on headNode.
     */
    Physics nextInit;
    /** Look-ahead copy of this body; for a probe, owner is the ball. */
    Physics probe;
    /**
     * Null for a real body; update and report rely on it to tell probes apart.
     */
    private Physics owner;
    /** Length of a cushion segment. */
    private int length;
    /** Bit j set while this ball touches ball j of its list. */
    private int touching;
    boolean potted;
    boolean outOfPlay;
    boolean pinned;
    /** A probe that moved in the pre-simulation, and one whose ball has taken its state. */
    boolean locked;
    boolean done;
    /**
     * Centre of the pocket a ball dropped into, null on the table; state is 3 on the table and 0
     * from the drop on (putting a ball back sets 3, and path may stay).
     */
    int[] path;
    int state = 3;
    int phase;
    /** 1 while this probe is the one a path test moves. */
    int active;
    /** Home or target point; for a pocket the point to aim at, for a segment its start. */
    int[] bounds = new int[2];
    /** Segment end, unit direction and normal. */
    int[] offsets = new int[2];
    int[] vertices = new int[2];
    int[] normals = new int[2];
    /** Shot set up by Game.aimActor: direction, speed, spin speed and drag, side spin. */
    int[] basePos = new int[2];
    int[] offset = new int[2];
    /**
     * Non-zero while a shot waits to be launched by the next run.
     */
    int scale;
    int speed;
    int drag;
    int rotation;
    int spinX;
    int spinY;
    /** Side spin (16384 = full), and the follow or draw speed given at the next ball contact. */
    int spin;
    /**
     * Follow or draw speed stored at the shot, added to velocity in spinOn.
     */
    int[] spinAxis = new int[2];
    int timer;
    int angle;
    int[] source = new int[2];
    int[] dest = new int[2];

    static {
        resetState();
    }

    Physics(int type, Actor sprite) {
        this.type = type;
        this.sprite = sprite;
        if (type == 1) {
            probe = new Physics(this);
            // balls and bodies grow together, so bodies[i] is always balls[i].probe.
            if (ballCount == balls.length) {
                Physics[] more = new Physics[ballCount * 2];
                System.arraycopy(balls, 0, more, 0, ballCount);
                balls = more;
                more = new Physics[ballCount * 2];
                System.arraycopy(bodies, 0, more, 0, ballCount);
                bodies = more;
            }
            balls[ballCount] = this;
            bodies[ballCount++] = probe;
            if (lastBall == null) {
                firstBall = this;
            } else {
                lastBall.nextNode = this;
            }
            lastBall = this;
        } else if (type == 2) {
            if (lastPocket == null) {
                firstPocket = this;
            } else {
                lastPocket.nextNode = this;
            }
            lastPocket = this;
        }
    }

    /**
     * A probe is not added to any list; its owner marks it as a probe.
     */
    private Physics(Physics owner) {
        this.type = 1;
        this.owner = owner;
    }

    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void shift(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /** Puts the sprite where the body is; the cue stick and the ghost ball run their animation. */
    void update() {
        if (owner != null || sprite == null) {
            return;
        }
        if (type == 0x200) {
            if (typeId == 24) {
                updateCue();
            } else {
                updateGhost();
            }
            return;
        }
        if (type != 1) {
            return;
        }
        sprite.setPos(Game.baseX + (x >> 14), Game.baseY + (-y >> 14));
        if (moving()) {
            if (sprite.mode != 0) {
                sprite.playAnim(0);
            }
        } else if (sprite.mode == 0) {
            // At rest, balls numbered above 8 show one of sequences 2..5 at random, the rest show
            // 2.
            sprite.playAnim(typeId > 8 ? 2 + (Game.random.nextInt() & 3) : 2);
        }
    }

    /**
     * The cue's tip lies cueDistance behind the cue ball: mode 9 draws it back, mode 4 strikes down
     * to the ball's edge (RADIUS), mode 10 ends the stroke (11).
     */
    private void updateCue() {
        if (sprite.mode == 9) {
            // 32768 is 2 px per frame back; 98304 is 6 px per frame forward, stopping at the
            // ball's edge.
            Game.cueDistance += 32768;
        } else if (sprite.mode == 4) {
            Game.cueDistance = Math.max(RADIUS, Game.cueDistance - 98304);
        } else if (sprite.mode == 10) {
            sprite.mode = 11;
        }
        int[] d = Game.cloneVector(Game.aimDirection);
        Game.normalize(d);
        Game.scaleVector(d, Game.cueDistance);
        // The tip sits cueDistance behind the cue ball, against the aim.
        sprite.setPos(Game.baseX + (Game.cueBall.x - d[0] >> 14), Game.baseY + (-(Game.cueBall.y - d[1]) >> 14));
    }

    /**
     * The ghost ball marks the ball being placed (Game.placedBall). Until glideDone it glides that
     * ball to its bounds; then it shows sequence 1.
     */
    private void updateGhost() {
        // Without a placed ball the ghost follows the cue ball.
        Physics b = Game.placedBall != null ? Game.placedBall : Game.cueBall;
        if (!Game.glideDone) {
            int[] d = Game.newVector(b.bounds[0] - b.x, b.bounds[1] - b.y);
            // GLIDE is 4 px per frame; the last step snaps to bounds so the ball never overshoots.
            if (Game.vectorLength(d) <= GLIDE) {
                b.moveTo(b.bounds[0], b.bounds[1]);
                Game.glideDone = true;
            } else {
                Game.normalize(d);
                Game.scaleVector(d, GLIDE);
                b.shift(d[0], d[1]);
            }
            b.update();
        }
        sprite.setPos(Game.baseX + (b.x >> 14), Game.baseY + (-b.y >> 14));
        if (Game.glideDone && sprite.mode == 0) {
            sprite.playAnim(1);
        }
    }

    /** Stops the ball at the start of a match. */
    void resetBody() {
        Game.setVector(velocity, 0, 0);
        Game.setVector(spinAxis, 0, 0);
        spin = 0;
        // scale 0 also cancels a pending shot.
        scale = 0;
        path = null;
        state = 3;
    }

    /** Syncs the sprite of a ball that has taken its probe's state. */
    void settle() {
        if (potted) {
            sprite.pop();
        } else {
            update();
        }
    }

    /** Takes the state the probe reached. */
    void attach(Physics body) {
        x = body.x;
        y = body.y;
        Game.setVector(velocity, body.velocity[0], body.velocity[1]);
        Game.setVector(spinAxis, body.spinAxis[0], body.spinAxis[1]);
        spin = body.spin;
        path = body.path;
        state = body.state;
        potted = body.potted;
        outOfPlay = body.outOfPlay;
        touching = body.touching;
        // scale 0 stops a pending launch from being replayed; done keeps advance from taking the
        // probe's state twice.
        scale = 0;
        body.done = true;
    }

    /** Catch-up at the end of the break replay: a ball whose probe moved takes its state. */
    void advance(int ms) {
        // Only probes that moved in the pre-simulation and have not yet been taken.
        if (probe.locked && !probe.done) {
            attach(probe);
            settle();
        }
    }

    /**
     * A potted or off-table ball counts as finished, even part way through its drop.
     */
    boolean hasMore() {
        return !potted && !outOfPlay && (dropping() || moving());
    }

    private boolean dropping() {
        // state 0 is set when a ball meets a pocket, and 3 means on the table.
        return path != null && state != 3;
    }

    private boolean moving() {
        return velocity[0] != 0 || velocity[1] != 0;
    }

    private boolean live() {
        return !potted && !outOfPlay;
    }

    /**
     * Steps the probes until the budget is used up (-1) or a contact (returns the budget left,
     * Physics.contact set). With resolve false a ball-ball contact is left unresolved.
     */
    static int advanceStep(Physics[] list, int budget, boolean resolve) {
        return run(list, budget, resolve, true, true);
    }

    /**
     * The aim preview: like advanceStep, but nothing is reported to the rules, and after a contact
     * the velocities of the balls met are a guide, 1/64 of the speed, and speed is its length.
     */
    static int stepBodies(Physics[] list, int budget, boolean resolve) {
        int left = run(list, budget, resolve, true, false);
        if (left >= 0) {
            guide(striker);
            guide(target);
        }
        return left;
    }

    private static void guide(Physics p) {
        if (p != null) {
            // >> 6 divides by 64, rounding towards negative infinity.
            p.velocity[0] >>= 6;
            p.velocity[1] >>= 6;
            p.speed = Game.vectorLength(p.velocity);
        }
    }

    /** Steps the probes through the whole budget, contacts included; returns -1. */
    static int sweep(Physics[] list, int budget, boolean resolve) {
        return run(list, budget, resolve, false, true);
    }

    /**
     * Path test: moves the probe with active == 1 along its velocity, taken as a displacement.
     * Returns how much of it, out of the budget, is free of balls and cushions.
     */
    static int sweep(Physics[] list, int budget, boolean a, boolean b, boolean c) {
        Physics m = null;
        for (int i = 0; i < list.length; i++) {
            // If several probes have active 1, the last in the list is tested.
            if (list[i] != null && list[i].active == 1) {
                m = list[i];
            }
        }
        if (m == null) {
            return budget;
        }
        // Half-pixel steps; a contact closer than half a pixel to the end counts as touching.
        int n = Math.max(1, Game.vectorLength(m.velocity) >> 13);
        for (int k = 1; k <= n; k++) {
            int px = m.x + (int) ((long) m.velocity[0] * k / n);
            int py = m.y + (int) ((long) m.velocity[1] * k / n);
            for (int i = 0; i < list.length; i++) {
                Physics q = list[i];
                // Potted, off-table and dropping balls do not block a path.
                if (q != null && q != m && q.live() && !q.dropping() && dist2(px - q.x, py - q.y) < sq(DIAMETER - 8192)) {
                    // Returns the share of the budget up to the last free point before the block.
                    return (int) ((long) budget * (k - 1) / n);
                }
            }
            if (cushion(px, py, RADIUS - 8192, null) != null) {
                return (int) ((long) budget * (k - 1) / n);
            }
        }
        return budget;
    }

    /** The strength (16384 = full) a ball needs to keep accel after rolling length. */
    static int attenuate(int accel, int length) {
        // Strength² (14-bit) plus ROLL_PER_PX per 14-bit length unit: full strength over 100 px
        // gives 16384 + 2500 before approxLength. A negative accel counts as 0.
        int s = Math.max(0, accel);
        return Game.approxLength((int) ((long) s * s >> 14) + (int) ((long) ROLL_PER_PX * Math.abs(length) >> 14));
    }

    /** True when the ball overlaps another ball on the table. */
    static boolean isOverlapping(Physics body) {
        // Only real balls are checked; potted, off-table and dropping ones are ignored.
        for (int i = 0; i < ballCount; i++) {
            Physics q = balls[i];
            if (q != body && q.live() && !q.dropping() && dist2(body.x - q.x, body.y - q.y) < sq(DIAMETER)) {
                return true;
            }
        }
        return false;
    }

    /** Rolls the balls for ms milliseconds, reporting every contact; counts the moving ones. */
    static void simulate(int ms) {
        // Without stop, every contact is resolved and reported through the whole span.
        run(balls, ms, true, false, true);
        movingCount = 0;
        for (int i = 0; i < ballCount; i++) {
            Physics b = balls[i];
            if (b.live()) {
                if (b.hasMore()) {
                    movingCount++;
                }
                // Only balls on the table are redrawn, so a potted ball's sprite stays popped.
                b.update();
            }
        }
    }

    /** Puts every probe where its ball is, before a path search. */
    static void clearList() {
        reset();
    }

    /** Starts a look-ahead: every probe takes its ball's state. */
    static void reset() {
        for (int i = 0; i < ballCount; i++) {
            Physics b = balls[i];
            Physics p = b.probe;
            // The probe shares the ball's sprite, and update skips probes. typeId is copied for
            // the rules' ball order, touching so a contact in progress is not reported again.
            p.sprite = b.sprite;
            p.typeId = b.typeId;
            p.x = b.x;
            p.y = b.y;
            Game.setVector(p.velocity, b.velocity[0], b.velocity[1]);
            Game.setVector(p.spinAxis, b.spinAxis[0], b.spinAxis[1]);
            p.spin = b.spin;
            p.potted = b.potted;
            p.outOfPlay = b.outOfPlay;
            p.path = b.path;
            p.state = b.state;
            p.scale = 0;
            p.speed = 0;
            p.active = 0;
            p.locked = false;
            p.done = false;
            p.touching = b.touching;
        }
        // Clears the list of moved balls for the new look-ahead.
        headNode = null;
        busy = 0;
        striker = null;
    }

    static void resetState() {
        bodySlots = new Physics[32];
        bodyList = new Physics[32];
        balls = new Physics[16];
        bodies = new Physics[16];
        ballCount = 0;
        firstPocket = null;
        firstBall = null;
        headNode = null;
        lastBall = null;
        lastPocket = null;
        target = null;
        striker = null;
        movingCount = 0;
        busy = 0;
        // Built after the arrays. The constructor adds types 0 and 8 to no list, so cushion()
        // never finds none or sentinel.
        none = new Physics(0, null);
        contact = none;
        sentinel = new Physics(8, null);
    }

    /**
     * The simulation: contacts are looked for and resolved at the start of each step, then the
     * balls roll. stop returns at the first contact with the budget left.
     */
    private static int run(Physics[] list, int budget, boolean resolve, boolean stop, boolean report) {
        if (stop) {
            // contact is reset only when the run can stop at a contact.
            contact = none;
        }
        // Pending shots (scale != 0) are launched once, before the first step.
        for (int i = 0; i < list.length; i++) {
            Physics b = list[i];
            if (b != null && b.scale != 0) {
                launch(b);
            }
        }
        while (true) {
            // Contacts are checked before every roll, and once more after the last one. At budget
            // 0 the step length is 0.
            Physics hit = contacts(list, resolve, stop, report, Math.min(STEP, budget));
            busy = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].hasMore()) {
                    busy = 1;
                }
            }
            // Returns the budget from before this step's roll, so a caller can resolve the contact
            // and carry on from the same moment.
            if (hit != null && stop) {
                contact = hit;
                return budget;
            }
            // Ends with -1 when the budget is spent or nothing moves or drops.
            if (budget <= 0 || busy == 0) {
                return -1;
            }
            int dt = Math.min(STEP, budget);
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].live()) {
                    list[i].roll(dt);
                }
            }
            budget -= dt;
        }
    }

    /** The shot Game.aimActor set up: direction times speed, and the spin. */
    private static void launch(Physics b) {
        // velocity = direction times scale. spinAxis = offset plus the direction times (speed -
        // drag) << 12, added only when speed > 0.
        Game.setVector(b.velocity, b.basePos[0], b.basePos[1]);
        Game.scaleVector(b.velocity, b.scale);
        Game.setVector(b.spinAxis, b.offset[0], b.offset[1]);
        if (b.speed > 0) {
            int[] follow = Game.cloneVector(b.basePos);
            Game.scaleVector(follow, b.speed - b.drag << 12);
            Game.addVector(b.spinAxis, follow);
        }
        b.spin = b.rotation;
        // Clearing the shot fields makes each shot launch only once.
        b.scale = 0;
        b.speed = 0;
        b.drag = 0;
        b.rotation = 0;
        Game.setVector(b.offset, 0, 0);
    }

    private void roll(int dt) {
        // The first time a probe moves or starts dropping, its ball is pushed onto headNode.
        // locked keeps a ball from being pushed twice; real balls have no owner and skip this.
        if (owner != null && !locked && (moving() || dropping())) {
            locked = true;
            owner.nextInit = headNode;
            headNode = owner;
            owner.phase = 0;
        }
        if (dropping()) {
            // Dropping: straight to the pocket's centre, then off the table.
            int[] d = Game.newVector(path[0] - x, path[1] - y);
            // A dropping ball moves at its speed but at least 40 px/s: 5 ms at 40 px/s is 3276, a
            // fifth of a pixel.
            int step = (int) ((long) Math.max(Game.vectorLength(velocity), 40 << 14) * dt / 1000);
            if (Game.vectorLength(d) <= step) {
                moveTo(path[0], path[1]);
                Game.setVector(velocity, 0, 0);
                potted = true;
                // Only a real ball pops its sprite; a probe shares that sprite and must leave it
                // alone.
                if (owner == null && sprite != null) {
                    sprite.pop();
                }
            } else {
                Game.normalize(d);
                Game.scaleVector(d, step);
                shift(d[0], d[1]);
            }
            return;
        }
        if (!moving()) {
            return;
        }
        // Position moves first, then friction; ROLL over 5 ms takes 2455 (0.15 px/s) off the
        // speed.
        x += (int) ((long) velocity[0] * dt / 1000);
        y += (int) ((long) velocity[1] * dt / 1000);
        int v = Game.vectorLength(velocity);
        if (v <= ROLL * dt) {
            Game.setVector(velocity, 0, 0);
        } else {
            Game.scaleVector(velocity, (int) (((long) (v - ROLL * dt) << 14) / v));
        }
        int s = Game.vectorLength(spinAxis);
        // The follow or draw speed decays twice as fast as the roll.
        if (s <= 2 * ROLL * dt) {
            Game.setVector(spinAxis, 0, 0);
        } else {
            Game.scaleVector(spinAxis, (int) (((long) (s - 2 * ROLL * dt) << 14) / s));
        }
    }

    /** Finds and resolves the contacts at the present positions; returns the last body met. */
    private static Physics contacts(Physics[] list, boolean resolve, boolean stop, boolean report, int dt) {
        Physics hit = null;
        for (int i = 0; i < list.length; i++) {
            Physics a = list[i];
            // Potted, off-table and dropping balls take part in nothing.
            if (a == null || !a.live() || a.dropping()) {
                continue;
            }
            if (a.moving()) {
                for (Physics p = firstPocket; p != null; p = p.nextNode) {
                    if (dist2(a.x - p.x, a.y - p.y) < sq(POCKET)) {
                        a.path = Game.newVector(p.x, p.y);
                        a.state = 0;
                        striker = a;
                        target = null;
                        hit = p;
                        report(report, a, p);
                        break;
                    }
                }
                // A ball that has just started dropping skips cushions and balls.
                if (a.dropping()) {
                    continue;
                }
                int[] n = new int[2];
                Physics c = cushion(a.x, a.y, RADIUS, n);
                int vn;
                // n points from the cushion to the ball, so only a ball heading into the cushion
                // (vn < 0) bounces.
                if (c != null && (vn = Game.dotProduct(a.velocity, n)) < 0) {
                    // Reflect the normal part, push the ball clear, side spin kicks it along.
                    int[] t = Game.cloneVector(n);
                    // Adding (1 + 0.7) times the inward normal speed leaves 0.7 of it, pointing
                    // out of the cushion.
                    Game.scaleVector(t, (int) ((long) -vn * (16384 + CUSHION_BOUNCE) >> 14));
                    Game.addVector(a.velocity, t);
                    Game.setVector(t, n[0], n[1]);
                    Game.perpendicular(t);
                    // Side spin adds a sideways kick of spin/32768 times the normal speed, so full
                    // spin gives half the normal speed along the cushion.
                    Game.scaleVector(t, (int) ((long) -vn * a.spin >> 15));
                    Game.addVector(a.velocity, t);
                    // Spin halves at every cushion contact.
                    a.spin /= 2;
                    Game.setVector(t, n[0], n[1]);
                    // Moves the ball out to exactly RADIUS from the nearest cushion point, so the
                    // same contact is not found again next step.
                    Game.scaleVector(t, RADIUS - depth);
                    a.x += t[0];
                    a.y += t[1];
                    striker = a;
                    target = null;
                    hit = c;
                    report(report, a, c);
                }
            }
            for (int j = i + 1; j < list.length; j++) {
                Physics b = list[j];
                if (b == null || !b.live() || b.dropping()) {
                    continue;
                }
                int dx = b.x - a.x;
                int dy = b.y - a.y;
                // Once apart, the pair's bit clears and both balls take their stored follow or
                // draw.
                if (dist2(dx, dy) >= sq(DIAMETER)) {
                    if ((a.touching & 1 << j) != 0) {
                        // Follow or draw takes hold as the striker leaves its first ball.
                        a.touching &= ~(1 << j);
                        spinOn(a);
                        spinOn(b);
                    }
                    continue;
                }
                // Two resting balls that overlap are not pushed apart.
                if (!a.moving() && !b.moving()) {
                    continue;
                }
                int[] n = Game.newVector(dx, dy);
                int d = Game.vectorLength(n);
                Game.normalize(n);
                int closing = Game.dotProduct(a.velocity, n) - Game.dotProduct(b.velocity, n);
                // A contact is reported only once, when the pair's bit is newly set and the balls
                // are closing. The bit stays set until they part, so a resting pack is not
                // reported again.
                if ((a.touching & 1 << j) == 0 && closing > 0) {
                    // A new contact: the faster ball is the striker, the lower number goes first
                    // to the rules.
                    a.touching |= 1 << j;
                    // On equal speeds a is the striker.
                    Physics s = Game.vectorLength(a.velocity) >= Game.vectorLength(b.velocity) ? a : b;
                    striker = s;
                    target = s == a ? b : a;
                    hit = target;
                    if (a.typeId <= b.typeId) {
                        report(report, a, b);
                    } else {
                        report(report, b, a);
                    }
                    if (stop) {
                        if (resolve) {
                            // The look-ahead stops here, so the contact is resolved at once.
                            int[] t = Game.cloneVector(n);
                            // Equal masses: each ball gets half of (1 + 0.95) times the closing
                            // speed, so 0.95 of it is kept, reversed.
                            Game.scaleVector(t, (int) ((long) closing * (16384 + BALL_BOUNCE) >> 15));
                            Game.subtractVector(a.velocity, t);
                            Game.addVector(b.velocity, t);
                            spinOn(s);
                        }
                        // In stop mode a contact is either resolved once or left as it is; the
                        // spring never runs.
                        continue;
                    }
                }
                if (stop) {
                    continue;
                }
                // Balls in contact push each other apart like stiff springs for the step, so a
                // pack of touching balls shares a blow instead of passing it down one line.
                int push = (int) ((long) (DIAMETER - d) * SPRING * dt / STEP >> 14);
                if (closing < 0) {
                    // While the balls separate, a tenth (DAMPING) of the separating speed is taken
                    // off the push, and the push never turns into a pull.
                    push = Math.max(0, push + (int) ((long) closing * DAMPING >> 14));
                }
                int[] t = Game.cloneVector(n);
                Game.scaleVector(t, push);
                Game.subtractVector(a.velocity, t);
                Game.addVector(b.velocity, t);
                clamp(a.velocity);
                clamp(b.velocity);
            }
        }
        return hit;
    }

    /**
     * The cushion segment or post within reach of a ball at (px, py), or null; n receives the
     * unit normal towards the ball, and depth the distance from the ball's centre.
     */
    private static Physics cushion(int px, int py, int reach, int[] n) {
        Physics found = null;
        // Starts at reach², so only a body strictly nearer than reach is found; the nearest one
        // wins.
        long best = sq(reach);
        for (int k = 0; k < 64; k++) {
            // Slots 0..31 are segments and 32..63 posts; both arrays have 32 entries from
            // resetState.
            Physics c = k < 32 ? bodySlots[k] : bodyList[k - 32];
            if (c == null) {
                continue;
            }
            int qx;
            int qy;
            if (c.type == 8) {
                // Nearest point of the segment from bounds along vertices.
                int len = c.length;
                // The segment length is worked out on first use and kept.
                if (len == 0) {
                    len = c.length = Game.vectorLength(Game.newVector(c.offsets[0] - c.bounds[0], c.offsets[1] - c.bounds[1]));
                }
                // Projects the ball onto the segment's unit direction (14-bit) and clamps it to
                // the segment, giving the nearest point.
                int t = (int) (((long) (px - c.bounds[0]) * c.vertices[0] + (long) (py - c.bounds[1]) * c.vertices[1]) >> 14);
                t = Math.max(0, Math.min(len, t));
                qx = c.bounds[0] + (int) ((long) c.vertices[0] * t >> 14);
                qy = c.bounds[1] + (int) ((long) c.vertices[1] * t >> 14);
            } else {
                qx = c.x;
                qy = c.y;
            }
            long d2 = dist2(px - qx, py - qy);
            if (d2 < best) {
                best = d2;
                found = c;
                if (n != null) {
                    // n and depth are written only for the nearest body and only when n is given.
                    // depth stays valid only until the next such call.
                    Game.setVector(n, px - qx, py - qy);
                    depth = Game.vectorLength(n);
                    Game.normalize(n);
                }
            }
        }
        return found;
    }

    private static void spinOn(Physics b) {
        Game.addVector(b.velocity, b.spinAxis);
        Game.setVector(b.spinAxis, 0, 0);
    }

    private static void clamp(int[] v) {
        int s = Game.vectorLength(v);
        if (s > MAX_SPEED) {
            Game.scaleVector(v, (int) (((long) MAX_SPEED << 14) / s));
        }
    }

    private static void report(boolean report, Physics a, Physics b) {
        if (report) {
            // Probes are reported as their balls, so the rules only ever see real balls.
            Game.resolveCollision(a.owner != null ? a.owner : a, b.owner != null ? b.owner : b);
        }
    }

    private static long dist2(int dx, int dy) {
        // Done in long: 100 px is 1638400, and its square overflows an int.
        return (long) dx * dx + (long) dy * dy;
    }

    private static long sq(int v) {
        return (long) v * v;
    }
}
