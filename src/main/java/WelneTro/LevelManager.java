/*
 * Loads a level's objects, waypoints, routes and gates from a packed resource in time-limited
 * slices, then runs per-update behaviour for the loaded objects and draws them. loadLevel is
 * called repeatedly and keeps its read position in static fields, completing at most one section
 * per call. updateActors walks the shared objects list and sends each object to a per-type state
 * machine keyed on its targeted field. paint recomputes screen positions, rebuilds visibleObjects
 * and sets the on-screen bit that several of those state machines test. Objects affect each other
 * through bits in their flags word, such as the hit bit 0x10000 an attacker sets on its victim,
 * and through shared Stage counters for combos, kills and the recorded path. The player picks the
 * nearest visible target outside an excluded angle arc, and at the end of a run its recorded
 * waypoints are replayed while paint tallies what was seen and defeated.
 */
package WelneTro;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import Coral.World;

import javax.microedition.lcdui.Graphics;

/**
 * All level data and both object lists are static, so constructing a LevelManager resets them for
 * the whole program and release drops them again.
 */
public final class LevelManager {

    private GameCanvas canvas;
    private GameAssets assets;
    /**
     * Scratch values for the player's target search in updatePlayer: best distance so far, the
     * current candidate's distance, and the candidate's angle (angleTo's result shifted right by
     * 12 bits).
     */
    private static int nearestDist;
    private static int candidateDist;
    private static int targetAngle;
    /**
     * Waypoints indexed by the numbers a route stores; loadLevel sizes it waypointTotal + 1 and
     * places each one at the pixel centre of its tile.
     */
    public static Anchor[] waypoints;
    /**
     * Routes, sized routeTotal + 1; each IntSeries exposes steps (waypoint indices) and length,
     * and objects walk them through their route and routeStep fields.
     */
    public static IntSeries[] routes;
    /**
     * Gates, sized exactly gateTotal with no spare slot, updated in order by tickGates.
     */
    public static Gate[] gates;
    /**
     * Every live object; updateActors and paint both iterate it, and within this class objects
     * leave it only in updateActors when they carry bit 0x40000.
     */
    public static ActorList objects;
    /**
     * Rebuilt by each paint from objects that overlap the view and are not hidden by bit 0x1000;
     * the player's target search reads only this list.
     */
    public static ActorList visibleObjects;
    /**
     * Pool of ten reusable effect objects handed out by spawnActor; each starts with inactive = 1
     * and pathIndex = 1, so updateActors returns it to the pool instead of dropping it.
     */
    public static GameObject[] actors;

    public static final byte[][] walkFrames = {{0, 1, 2, 7, 0, 1, 6, 7
    },{0, 1, 2, 3, 0, 1, 2, 7
    },{0, 1, 2, 3, 4, 1, 2, 3
    },{4, 1, 2, 3, 4, 5, 2, 3
    },{4, 5, 2, 3, 4, 5, 6, 3
    },{4, 5, 6, 3, 4, 5, 6, 7
    },{0, 5, 6, 7, 4, 5, 6, 7
    },{0, 1, 6, 7, 0, 5, 6, 7}};
    /**
     * Heading in degrees for each facing 0 to 7, where facing 0 is up (90), 2 right (0), 4 down
     * (270), 6 left (180) and the odd facings are the diagonals between; setVelocity turns these
     * into a velocity.
     */
    private static final short[] dirAngles = {90, 45, 0, 315, 270, 225, 180, 135};
    /**
     * Movement speed per gear, indexed 0 to 4; gear 0 gives 0, the replay uses entry 2 (10) and
     * chasers patrol with entry 3 (12).
     */
    private static final byte[] speedSteps = {0, 7, 10, 12, 14};
    // maps a movement bit mask (1 right, 2 left, 4 up, 8 down) to a facing; 8 means no change
    private final byte[] dirMap = {8, 2, 6, 8, 0, 1, 7, 8, 4, 3, 5, 8, 8, 8, 8, 8};
    /**
     * Milliseconds between the player's animation frames, indexed by the player's gear, so that
     * gear must stay within 0 to 2 while the player animates.
     */
    private static final byte[] frameDelays = {80, 100, 90};
    /**
     * Frame sequences indexed by frameRow and overlayRow; a row's length decides when the column
     * counter wraps or, for one-shot animations, where it is clamped. Row 0 has a single entry.
     */
    public static final byte[][] animFrames = {{-1}, {0}, {0, 1, 2, 3}, {0, 1, 2, 3}, {3, 2, 1, 0}, {0, 1}, {0, 1, 2}, {0, 0, 0}, {0, 1, 2, 3, 4}, {0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0}};
    public static final byte[] offsetX = {2, 11, 15, 10, 3, -6, -9, -6};
    public static final byte[] offsetY = {-16, -12, -6, -1, 4, 0, -6, -15};
    /**
     * Decoder state kept in statics because loadLevel returns mid-file and resumes on the next
     * call: lastValue is what a negative repeat count copies, readIndex the next field of the
     * current record, repeatCount the run being expanded, loadIndex the records finished in the
     * current section.
     */
    private static int lastValue;
    private static int readValue;
    private static int repeatCount;
    private static int readIndex;
    /**
     * Record counts read from each section's header.
     */
    private static int objectTotal;
    private static int waypointTotal;
    private static int routeTotal;
    private static int gateTotal;
    /**
     * Number of objects already listed when loading starts; every Gate is built with this value.
     */
    private static int listSize;
    private static int loadIndex;
    /**
     * Per-section progress: the HeaderDone bytes record that a section's count (or a record's
     * length byte) has been read, the Done bytes that the whole section is finished; sections are
     * taken in the order objects, waypoints, routes, gates.
     */
    private static byte objHeaderDone;
    private static byte waypointHeaderDone;
    private static byte routeHeaderDone;
    private static byte routeLenDone;
    private static byte gateHeaderDone;
    private static byte gateLenDone;
    private static byte objectsDone;
    private static byte waypointsDone;
    private static byte routesDone;
    private static byte gatesDone;
    /**
     * Most recently decoded object, held only until it is appended to objects.
     */
    private static GameObject loadedObject;
    /**
     * Field count of the current route or gate record: its leading count byte plus one, because
     * that byte is itself stored as field 0.
     */
    private static int routeLen;
    private static int gateLen;
    /**
     * Field buffers for one record each; the object and waypoint buffers are allocated on the
     * first loadLevel call, the route and gate ones per record, and all four are dropped once
     * loading completes.
     */
    private static int[] objectFields;
    private static int[] waypointFields;
    private static int[] routeFields;
    private static int[] gateFields;
    /**
     * Open level resource and its DataInputStream, held between loadLevel calls and closed when
     * loading finishes or by release.
     */
    private static InputStream levelStream;
    private static DataInputStream levelData;
    /**
     * frameStart is set outside this class; loadLevel compares nowTime against it to end a slice
     * after 2000 ms.
     */
    public static long frameStart;
    public static long nowTime;

    /**
     * Clears all static level state before building fresh lists, so a previous level's objects,
     * routes and gates are not carried into the new one.
     */
    public LevelManager(GameCanvas canvas, GameAssets assets) {
        // initialize game canvas level manager
        this.canvas = canvas;
        this.assets = assets;

        waypoints = null;
        routes = null;
        gates = null;
        objects = null;
        visibleObjects = null;
	
        loadedObject = null;
        actors = null;

        GameAssets.cache = null;
        canvas.resetLevel();

        objects = new ActorList(500, 500);
        visibleObjects = new ActorList(500, 500);

        // Each pool slot is built once with type 0 and route 99 and then marked inactive;
        // spawnActor later gives it real values through reset.
        actors = new GameObject[10];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new GameObject(canvas, assets, (byte) 0, 0, 0, (byte) 0, (byte) 0, (short) 0, (short) 0, (byte) 99, 0);
            actors[i].inactive = 1;
            actors[i].pathIndex = 1;
        }
    }

    /**
     * Drops both object lists and the pool, then closes the level streams; each close sits in its
     * own try so that a stream already closed or set to null does not prevent the other from being
     * closed.
     */
    public final void release() {
        if (objects != null) {
            objects.release();
            objects = null;
        }

        if (visibleObjects != null) {
            visibleObjects.release();
            visibleObjects = null;
        }

        actors = null;

        try {
            levelStream.close();
            levelStream = null;
        } catch (Exception ignored) {
        }

        try {
            levelData.close();
            levelData = null;
        } catch (Exception ignored) {
        }

    }

    /**
     * Takes the first inactive pool slot and re-initialises it with reset; the slot joins objects
     * only if reset left it active, otherwise the search moves on. When all ten slots are busy
     * nothing is spawned and no error is raised.
     */
    private void spawnActor(GameObject owner, byte type, int x, int y, byte group, byte stackCount, short speed, short power, byte route, int flags) {
        int i = 0;

        while (i < actors.length) {
            if (actors[i].inactive == 1) {
                actors[i].reset(type, x, y, group, stackCount, speed, power, route, flags);

                if (actors[i].inactive == 0) {
                    objects.add(actors[i]);
                    break;
                }
            }

            ++i;
        }

    }

    // Loads the level's objects file in slices; returns false while loading is still in progress
    // and gives control back once more than two seconds have passed since frameStart.
    public final boolean loadLevel(Class owner) {
        // Works as a resumable decoder: the first call only opens the file, each later call
        // continues the current section and returns false when that section ends or the slice runs
        // out, and true comes only from a call that finds all four sections already done.
        try {
            // First call: zero every decoder counter and section flag so a reload starts from the
            // top of the file, and note how many objects are already listed.
            if (LoadingScreen.tick == 0) {
                lastValue = 0;
                readValue = 0;
                repeatCount = 0;
                readIndex = 0;
                waypointTotal = 0;
                routeTotal = 0;
                gateTotal = 0;
                listSize = objects.size();
                objectTotal = 0;
                loadIndex = 0;
                objHeaderDone = 0;
                waypointHeaderDone = 0;
                routeHeaderDone = 0;
                routeLenDone = 0;
                gateHeaderDone = 0;
                gateLenDone = 0;
                objectsDone = 0;
                waypointsDone = 0;
                routesDone = 0;
                gatesDone = 0;
                objectFields = new int[9];
                waypointFields = new int[3];

                // The resource name is built from GameAssets.level; for example level 7 gives 7 /
                // 5 + 1 = 2 and 7 % 15 + 1 = 8, so "/res/level_28_objects.dat".
                levelStream = owner.getResourceAsStream("/res/level_" + (GameAssets.level / 5 + 1) + "" + (GameAssets.level % 15 + 1) + "_objects.dat");
                levelData = new DataInputStream(levelStream);
                // Opening the stream is the whole of the first call; decoding starts on the next
                // one.
                return false;
            }

            // Objects section: a short count, then nine fields per object, with fields 1, 2, 5, 6
            // and 8 read as shorts and the rest as bytes, in the order of the GameObject
            // constructor arguments. No run-length coding applies here.
            if (objectsDone == 0) {
                while (true) {
                    try {
                        if (objHeaderDone == 0) {
                            objectTotal = levelData.readShort();
                            objHeaderDone = 1;

                            // A zero or negative count ends the section at once with no objects
                            // read.
                            if (objectTotal <= 0) {
                                loadIndex = 0;
                                objectsDone = 1;
                                return false;
                            }
                        }

                        if ((readIndex != 1) && (readIndex != 2) && (readIndex != 5) && (readIndex != 6) && (readIndex != 8)) {
                            readValue = levelData.readByte();
                        } else {
                            readValue = levelData.readShort();
                        }
                    } catch (EOFException eof) {
                        objectsDone = 1;
                        return false;
                    }

                    lastValue = readValue;
                    objectFields[readIndex] = readValue;
                    ++readIndex;

                    // A full record becomes an object appended to objects; after each record the
                    // slice is checked, so the call returns once more than 2000 ms have passed
                    // since frameStart and resumes at the next record.
                    if (readIndex == 9) {
                        loadedObject = new GameObject(canvas, assets, (byte) objectFields[0], objectFields[1], objectFields[2], (byte) objectFields[3], (byte) objectFields[4], (short) objectFields[5], (short) objectFields[6], (byte) objectFields[7], objectFields[8]);
                        if (loadedObject != null) {
                            objects.add(loadedObject);
                        }

                        readIndex = 0;

                        // Finishing the last record returns false, so the next section starts on
                        // the following call.
                        if (++loadIndex == objectTotal) {
                            loadIndex = 0;
                            objectsDone = 1;
                            return false;
                        }

                        nowTime = System.currentTimeMillis();

                        if (nowTime - frameStart > 2000L) {
                            return false;
                        }
                    }
                }
            }

            // Waypoints section: a short count, then records of three fields (tile column byte,
            // tile row byte, extra short). A value below zero is not a field but a repeat count
            // for lastValue.
            if (waypointsDone == 0) {
                while (true) {
                    try {
                        if (waypointHeaderDone == 0) {
                            waypointTotal = levelData.readShort();
                            // One slot more than the count is allocated, so a count of 0 still
                            // yields an array of length 1.
                            waypoints = new Anchor[waypointTotal + 1];
                            waypointHeaderDone = 1;

                            if (waypointTotal <= 0) {
                                loadIndex = 0;
                                waypointsDone = 1;
                                return false;
                            }
                        }

                        // readIndex selects the field width: only field 2 is a short.
                        if (readIndex == 2) {
                            readValue = levelData.readShort();
                        } else {
                            readValue = levelData.readByte();
                        }
                    } catch (EOFException eof) {
                        waypointsDone = 1;
                        return false;
                    }

                    // Non-negative values are stored as the next field and become the value later
                    // repeats copy.
                    if (readValue > -1) {
                        lastValue = readValue;
                        waypointFields[readIndex] = readValue;
                        ++readIndex;
                    } else {
                        // a negative value repeats the previous value that many times
                        repeatCount = readValue;
                        // The run is expanded in place and may complete a record and carry on into
                        // the next, since lastValue survives across records; after a field 5, a
                        // byte -3 writes 5, 5, 5. The slice check here fires only on the run's
                        // final copy (repeatCount == -1), so returning never drops part of a run.
                        while (repeatCount < 0) {
                            waypointFields[readIndex] = lastValue;
                            ++readIndex;

                            if (readIndex == 3) {
                                // Tile coordinates become the pixel centre of the tile: with
                                // tileWidth 16, column 3 gives 3 * 16 + 8 = 56.
                                waypoints[loadIndex] = new Anchor(waypointFields[0] * TileMap.tileWidth + (TileMap.tileWidth >> 1), waypointFields[1] * TileMap.tileHeight + (TileMap.tileHeight >> 1), waypointFields[2]);
                                readIndex = 0;

                                if (++loadIndex == waypointTotal) {
                                    loadIndex = 0;
                                    waypointsDone = 1;
                                    return false;
                                }

                                nowTime = System.currentTimeMillis();

                                if (nowTime - frameStart > 2000L && repeatCount == -1) {
                                    return false;
                                }
                            }

                            ++repeatCount;
                        }
                    }

                    // Completes a record reached by a plain value; after a run the index was
                    // already reset, so a record is never built twice.
                    if (readIndex == 3) {
                        waypoints[loadIndex] = new Anchor(waypointFields[0] * TileMap.tileWidth + (TileMap.tileWidth >> 1), waypointFields[1] * TileMap.tileHeight + (TileMap.tileHeight >> 1), waypointFields[2]);
                        readIndex = 0;

                        if (++loadIndex == waypointTotal) {
                            loadIndex = 0;
                            waypointsDone = 1;
                            return false;
                        }

                        nowTime = System.currentTimeMillis();

                        if (nowTime - frameStart > 2000L) {
                            return false;
                        }
                    }
                }
            }

            // Routes section: a short count, then per route a length byte n followed by n values,
            // all bytes, with the same negative-run coding as waypoints.
            if (routesDone == 0) {
                while (true) {
                    try {
                        if (routeHeaderDone == 0) {
                            routeTotal = levelData.readShort();
                            routes = new IntSeries[routeTotal + 1];
                            routeHeaderDone = 1;

                            if (routeTotal <= 0) {
                                loadIndex = 0;
                                routesDone = 1;
                                return false;
                            }
                        }

                        readValue = levelData.readByte();

                        // The first byte of each record sets its size to n + 1 fields, and n
                        // itself is kept as field 0 below; bytes 3, 7, 8, -1 give the fields {3,
                        // 7, 8, 8}.
                        if (routeLenDone == 0) {
                            routeLen = readValue + 1;
                            routeFields = new int[routeLen];
                            routeLenDone = 1;
                        }
                    } catch (EOFException eof) {
                        routesDone = 1;
                        return false;
                    }

                    if (readValue > -1) {
                        lastValue = readValue;
                        routeFields[readIndex] = readValue;
                        ++readIndex;
                    } else {
                        repeatCount = readValue;
                        while (repeatCount < 0) {
                            routeFields[readIndex] = lastValue;
                            ++readIndex;

                            if (readIndex == routeLen) {
                                routes[loadIndex] = new IntSeries(routeFields);
                                // Clearing routeLenDone makes the next byte read be taken as the
                                // following record's length.
                                routeLenDone = 0;
                                readIndex = 0;

                                if (++loadIndex == routeTotal) {
                                    loadIndex = 0;
                                    routesDone = 1;
                                    return false;
                                }

                                nowTime = System.currentTimeMillis();

                                if (nowTime - frameStart > 2000L && repeatCount == -1) {
                                    return false;
                                }
                            }

                            ++repeatCount;
                        }
                    }

                    if (readIndex == routeLen) {
                        routes[loadIndex] = new IntSeries(routeFields);
                        routeLenDone = 0;
                        readIndex = 0;

                        if (++loadIndex == routeTotal) {
                            loadIndex = 0;
                            routesDone = 1;
                            return false;
                        }

                        nowTime = System.currentTimeMillis();

                        if (nowTime - frameStart > 2000L) {
                            return false;
                        }
                    }
                }
            }

            // Gates section: a byte count, then per gate a byte length n and n shorts, with the
            // same negative-run coding; each Gate receives its own index and listSize.
            if (gatesDone == 0) {
                while (true) {
                    try {
                        if (gateHeaderDone == 0) {
                            gateTotal = levelData.readByte();
                            // Unlike waypoints and routes, gates gets exactly gateTotal slots.
                            gates = new Gate[gateTotal];
                            gateHeaderDone = 1;

                            if (gateTotal <= 0) {
                                loadIndex = 0;
                                gatesDone = 1;
                                return false;
                            }
                        }

                        // Field 0, the length, is a byte; every later field of a gate record is a
                        // short.
                        if (readIndex == 0) {
                            readValue = levelData.readByte();
                        } else {
                            readValue = levelData.readShort();
                        }

                        if (gateLenDone == 0) {
                            gateLen = readValue + 1;
                            gateFields = new int[gateLen];
                            gateLenDone = 1;
                        }
                    } catch (EOFException eof) {
                        gatesDone = 1;
                        return false;
                    }

                    if (readValue > -1) {
                        lastValue = readValue;
                        gateFields[readIndex] = readValue;
                        ++readIndex;
                    } else {
                        repeatCount = readValue;
                        while (repeatCount < 0) {
                            gateFields[readIndex] = lastValue;
                            ++readIndex;

                            if (readIndex == gateLen) {
                                gates[loadIndex] = new Gate(loadIndex, gateFields, listSize);
                                gateLenDone = 0;
                                readIndex = 0;

                                if (++loadIndex == gateTotal) {
                                    loadIndex = 0;
                                    gatesDone = 1;
                                    return false;
                                }

                                nowTime = System.currentTimeMillis();

                                if (nowTime - frameStart > 2000L && repeatCount == -1) {
                                    return false;
                                }
                            }

                            ++repeatCount;
                        }
                    }

                    if (readIndex == gateLen) {
                        gates[loadIndex] = new Gate(loadIndex, gateFields, listSize);
                        gateLenDone = 0;
                        readIndex = 0;

                        if (++loadIndex == gateTotal) {
                            loadIndex = 0;
                            gatesDone = 1;
                            return false;
                        }

                        nowTime = System.currentTimeMillis();

                        if (nowTime - frameStart > 2000L) {
                            return false;
                        }
                    }
                }
            }

            // Reached only when all sections are done, because each section loop leaves only by
            // returning; so the call that completes the gates returns false and the next call
            // performs this clean-up and returns true.
            if (gatesDone != 1) {
                return false;
            }

            // Buffers are released and the file closed before the canvas level reset; the stream
            // is not reopened until the next first call.
            objectFields = null;
            waypointFields = null;
            routeFields = null;
            gateFields = null;
            levelData.close();
            canvas.resetLevel();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Linear scan returning the first object of the given type in list order, or null when none
     * matches.
     */
    public final GameObject findActor(int type) {
        for (int i = 0; i < objects.size(); ++i) {
            if (objects.get(i).type == type) {
                return objects.get(i);
            }
        }

        return null;
    }

    /**
     * One update pass: picks a sub-step count from the input, then for each object clears its
     * per-pass bits, removes it if marked 0x40000, runs its per-type state machine and finally
     * steps its motion that many times.
     */
    public final void updateActors(int input) {
        int steps;
        // steps is one more than the highest bit BitUtil finds in the input masked by
        // GameAssets.mask; when it comes out 0, no motion sub-step runs for any object this pass.
        if ((steps = BitUtil.highestBit(BitUtil.applyMask(input, GameAssets.mask)) + 1) != 0) {
            input = BitUtil.applyMask(input, BitUtil.bitValue(steps));
        }

        for (int i = 0; i < objects.size(); ++i) {
            GameObject obj;
            if ((obj = objects.get(i)).type != 1) {
                obj.flags &= ~0x200000;
            }

            // Bit 0x400000 is cleared for every object each pass, so it marks only a shot fired
            // during this pass; the player's 0x200000 is not cleared here but by updatePlayer when
            // its shot timer elapses.
            obj.flags &= ~0x400000;

            if (obj != null) {
                // An object flagged 0x40000 has finished: for the player this ends the level
                // through hud.endFlag = 2, anything else leaves the list, and pool objects
                // (pathIndex non-zero) are only marked inactive so spawnActor can reuse them.
                if ((obj.flags & 0x40000) == 262144) {
                    if (obj.type == 1) {
                        canvas.hud.endFlag = 2;
                    } else {
                        objects.remove(i);

                        if (obj.pathIndex == 0) {
                            System.gc();
                        } else {
                            obj.inactive = 1;
                        }
                    }
                } else {
                    // While the player's state is 99 or higher (end of run and replay), walkers
                    // and chasers only get 0x100 cleared and 0x8000 set, and the other enemy types
                    // are not updated. Types 5, 20, 21 and 23 also need bit 0x80000000, which
                    // paint sets only for objects that overlapped the view on the latest paint.
                    switch (obj.type) {
                        case 1:
                            this.updatePlayer(obj);
                            break;
                        case 2:
                            if (Stage.playerUnit.targeted < 99) {
                                this.updateWalker(obj);
                                break;
                            }
                            obj.flags &= ~0x100;
                            obj.flags |= 0x8000;
                            break;
                        case 3:
                        case 10:
                            if (Stage.playerUnit.targeted < 99) {
                                this.updateChaser(obj);
                                break;
                            }
                            obj.flags &= ~0x100;
                            obj.flags |= 0x8000;
                            break;
                        case 5:
                            if ((Stage.playerUnit.targeted < 99) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                this.updateSwitch(obj);
                            }
                            break;
                        case 6:
                            this.updateBounce(obj);
                            break;
                        case 7:
                            if (Stage.playerUnit.targeted < 99) {
                                this.updateTrigger(obj);
                            }
                            break;
                        case 11:
                            if (Stage.playerUnit.targeted < 99) {
                                this.updateSpawner(obj);
                            }
                            break;
                        case 12:
                            if (Stage.playerUnit.targeted < 99) {
                                this.updateAttack(obj);
                            }
                            break;
                        case 20:
                        case 21:
                            if ((Stage.playerUnit.targeted < 99) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                this.updateEffect(obj);
                            }
                            break;
                        case 23:
                            if ((Stage.playerUnit.targeted < 99) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                this.updateIdle(obj);
                            }
                            break;
                        default:
                            break;
                    }

                    // Each sub-step advances the motion first, then applies player input unless
                    // bit 0x20 is set, or enemy movement for types 2, 3 and 10 while the player is
                    // below state 99.
                    if (obj.motion != null) {
                        for (int t = 0; t < steps; ++t) {
                            obj.motion.advance();

                            switch (obj.type) {
                                case 1:
                                    if ((obj.flags & 0x20) != 32) {
                                        obj.motion.applyInput(obj, input);
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 10:
                                    if (Stage.playerUnit.targeted < 99) {
                                        obj.motion.applyMove(obj, input);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Requires gates to have been loaded, with a Gate in every slot.
     */
    public final void tickGates() {
        for (int i = 0; i < gates.length; ++i) {
            gates[i].update();
        }

    }

    /**
     * Switches both animation rows and restarts both at column 0.
     */
    public static final void setAnimation(GameObject obj, byte frameRow, byte overlayRow) {
        obj.frameRow = frameRow;
        obj.frameCol = 0;
        obj.overlayRow = overlayRow;
        obj.overlayCol = 0;
    }

    /**
     * The centre is half the sheet's cell size plus an offset; paint subtracts it from the map
     * position to get the draw corner, while line-of-sight checks aim at the map position plus it.
     */
    private void setSpriteOffset(GameObject obj, SpriteSheet sheet, SpriteSheet altSheet, int dx, int dy) {
        obj.sheet = sheet;
        obj.overlaySheet = altSheet;
        obj.centerX = (sheet.getCellWidth() >> 1) + dx;
        obj.centerY = (sheet.getCellHeight() >> 1) + dy;
    }

    /**
     * For types 2, 3 and 10 only: if not already on the idle sheet, unhide the object, move it to
     * the idle sheet with an 8 pixel upward offset, set 0x100 and reset its animation and
     * direction.
     */
    private void resetActor(GameObject obj) {
        switch (obj.type) {
            case 2:
            case 3:
            case 10:
                if (obj.sheet != GameAssets.idleSheet) {
                    obj.flags &= ~0x1000;
                    this.setSpriteOffset(obj, GameAssets.idleSheet, GameAssets.idleSheet, 0, -8);
                    obj.flags |= 0x100;
                    setAnimation(obj, (byte) 1, (byte) 0);
                    obj.frameCol = 0;
                    obj.overlayCol = 0;
                    obj.facing = 0;
                    obj.aim = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs the player for one pass: combo decay, taking hits, its route state machine, its
     * animation, and the timed automatic shot at the nearest suitable visible object.
     */
    private void updatePlayer(GameObject player) {
        if ((player.flags & 0x40000) == 262144) {
            return;
        }

        // The combo window is 100 times deltaTime and the timer gains deltaTime * (2 + comboLevel)
        // each pass; at a steady 50 ms and comboLevel 1 the window is 5000, the timer gains 150
        // and passes it on the 34th pass, costing one combo count. Higher levels drain faster.
        Stage.comboWindow = canvas.deltaTime * 100L;
        Stage.comboTimer = (int) (Stage.comboTimer + canvas.deltaTime * (2 + Stage.comboLevel));

        if (Stage.comboTimer > Stage.comboWindow) {
            Stage.comboTimer = 0;

            // Running out of count at a level above 1 drops one level and refills the count to 8;
            // at level 1 the count stays at 0.
            if ((Stage.comboCount > 0) && (--Stage.comboCount == 0) && (Stage.comboLevel > 1)) {
                Stage.comboCount = 8;
                --Stage.comboLevel;
            }
        }

        // route 99 means the player has no route, so nothing below runs.
        if (player.route == 99) {
            return;
        }

        // A pending hit (0x10000) on a player not yet down spawns one type 21 effect at a time,
        // guarded by Stage.hitEffectActive, which updateEffect clears when that effect ends.
        if (((player.flags & 0x10000) == 65536) && ((player.flags & 0x20000) != 131072)) {
            if (Stage.hitEffectActive == 0) {
                this.spawnActor(null, (byte) 21, player.mapX, player.mapY, player.group, (byte) 0, (short) 99, (short) 0, (byte) 0, 0);
                Stage.hitEffectActive = 1;
            }

            // Each hit costs one stackCount; at 0 or less the player stops, is marked down with
            // 0x20000, turns to side 0 or 1 depending on whether hitFrom is below 4, and enters
            // state 3, whose finished animation sets 0x40000 and so ends the level in
            // updateActors. Otherwise the hit bit is just cleared.
            if (--player.stackCount <= 0) {
                canvas.hud.showMessage(GameAssets.strings[48], (byte) 2);
                player.flags |= 0x20000;
                player.motion.velocity.x = 0;
                player.motion.velocity.y = 0;
                player.aim = (byte) (player.hitFrom < 4 ? 0 : 1);
                player.facing = player.aim;

                if (player.aim > 0) {
                    this.setSpriteOffset(player, GameAssets.jumpSheet, GameAssets.jumpSheet, 0, -12);
                } else {
                    this.setSpriteOffset(player, GameAssets.jumpSheet, GameAssets.jumpSheet, 0, -12);
                }

                if ((player.flags & 0x20) == 32) {
                    setAnimation(player, (byte) 0, (byte) 8);
                } else {
                    setAnimation(player, (byte) 0, (byte) 9);
                }

                player.targeted = 3;
                assets.playSound((byte) 3, 1);
            } else {
                player.flags &= ~0x10000;
            }
        }

        // Player states: 0 place at the route's first waypoint, 1 wait for a gear, 2 travel the
        // route, 3 dying, 99 prepare the replay, 100 replay the recorded path, 101 wait 2000 ms
        // before reporting the end with hud.endFlag = 1.
        switch (player.targeted) {
            case 0:
                player.routeStep = 0;
                player.gear = 0;
                // Positions are fixed point with 12 fractional bits, so a waypoint's pixel x is
                // stored as x << 12 and paint shifts it back.
                player.motion.position.x = waypoints[routes[player.route].steps[player.routeStep]].x << 12;
                player.motion.position.y = waypoints[routes[player.route].steps[player.routeStep]].y << 12;
                player.targeted = 1;
                player.startTime = 0L;
                setAnimation(player, (byte) 1, (byte) 1);
                player.speed = Stage.arcSteps[Stage.arcIndex];
                break;
            case 1:
                if (player.gear > 0) {
                    player.targeted = 2;
                    setAnimation(player, (byte) 3, (byte) 1);
                }
                break;
            case 2:
                // The player stops travelling while bit 0x20 is set or while an attack lock runs,
                // that is while Stage.lockKills is not -1.
                if (((player.flags & 0x20) != 32) && (Stage.lockKills == -1)) {
                    this.moveAlongPath(player);
                }
                break;
            case 99:
                player.frameCol = animFrames[player.frameRow][0];
                player.overlayCol = animFrames[player.overlayRow][0];

                // gameStep 2 moves the player onto the first recorded waypoint; gameStep 0 opens
                // the result panel, zeroes the replay counters and starts the replay in state 100.
                if (canvas.gameStep == 2) {
                    player.flags |= 0x1000;
                    player.routeStep = 0;
                    player.motion.position.x = waypoints[Stage.recordedPath.steps[player.routeStep]].x << 12;
                    player.motion.position.y = waypoints[Stage.recordedPath.steps[player.routeStep]].y << 12;
                }

                if (canvas.gameStep == 0) {
                    GameAssets.finished = true;
                    canvas.hud.panelOpen = 1;
                    canvas.hud.panelTicks = 0;
                    World.replayHits = 0;
                    World.replayKills = 0;
                    World.replayBonus = 0;
                    World.replayStep = 0;
                    player.targeted = 100;
                }
                break;
            case 100:
                this.seekTarget(player);
                break;
            case 101:
                player.candidateTimer += canvas.deltaTime;

                if (player.candidateTimer > 2000) {
                    player.candidateTimer = 0;
                    player.targeted = 102;
                    canvas.hud.endFlag = 1;
                }
                break;
            default:
                break;
        }

        // Below state 99 the player animates: both columns advance once per frameDelays[gear]
        // milliseconds, and in state 3 the overlay stops on its last column and sets 0x40000.
        if (player.targeted < 99) {
            player.candidateTimer += canvas.deltaTime;

            if (player.candidateTimer > frameDelays[player.gear]) {
                player.candidateTimer = 0;

                if (++player.frameCol >= animFrames[player.frameRow].length) {
                    player.frameCol = 0;
                }

                if (++player.overlayCol >= animFrames[player.overlayRow].length) {
                    player.overlayCol = 0;

                    if (player.targeted == 3) {
                        player.overlayCol = (byte) (animFrames[player.overlayRow].length - 1);
                        player.flags |= 0x40000;
                    }
                }
            }

            // startTime counts toward the shot interval held in speed; when it elapses the player
            // searches visibleObjects for the nearest target.
            if ((player.flags & 0x20000) != 131072) {
                player.startTime += canvas.deltaTime;

                if (player.startTime >= player.speed) {
                    player.startTime = 0L;
                    player.flags &= ~0x200000;

                    if (visibleObjects.size() > 0) {
                        nearestDist = 1000;
                        candidateDist = 1000;
                        targetAngle = 0;
                        GameAssets.candidate = null;
                        player.target = null;

                        for (int i = 0; i < visibleObjects.size(); ++i) {
                            GameAssets.candidate = visibleObjects.get(i);
                            switch (GameAssets.candidate.type) {
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                case 10:
                                    // Candidates are types 2, 3, 5, 6 and 10 that are not down
                                    // (0x20000), hidden (0x1000) or already hit (0x10000).
                                    if (((GameAssets.candidate.flags & 0x20000) != 131072) && ((GameAssets.candidate.flags & 0x1000) != 4096) && ((GameAssets.candidate.flags & 0x10000) != 65536)) {
                                        targetAngle = player.motion.position.angleTo(GameAssets.candidate.motion.position) >> 12;

                                        // The sector from Stage.angleLeft up to Stage.angleRight
                                        // is excluded. When left < right it is a plain range and
                                        // angles inside it are skipped; otherwise it wraps past 0
                                        // and only angles strictly between right and left count,
                                        // so left 300 and right 60 leave angles 61 to 299
                                        // eligible.
                                        if (Stage.angleLeft < Stage.angleRight) {
                                            if ((targetAngle >= Stage.angleLeft) && (targetAngle <= Stage.angleRight)) {
                                                break;
                                            }

                                            candidateDist = this.approxDistance(player.mapX, player.mapY, GameAssets.candidate.mapX, GameAssets.candidate.mapY);

                                            // Ties go to the later candidate because of <=, a
                                            // candidate also needs line of sight from the player's
                                            // pivot, and hud.updateArc runs each time a new
                                            // nearest is chosen.
                                            if ((candidateDist <= nearestDist) && this.hasLineOfSight(player.mapX + player.centerX, player.mapY + player.centerY, GameAssets.candidate)) {
                                                player.target = GameAssets.candidate;
                                                nearestDist = candidateDist;
                                                canvas.hud.updateArc();
                                            }
                                            break;
                                        }

                                        if ((targetAngle > Stage.angleRight) && (targetAngle < Stage.angleLeft)) {
                                            candidateDist = this.approxDistance(player.mapX, player.mapY, GameAssets.candidate.mapX, GameAssets.candidate.mapY);

                                            if ((candidateDist <= nearestDist) && this.hasLineOfSight(player.mapX + player.centerX, player.mapY + player.centerY, GameAssets.candidate)) {
                                                player.target = GameAssets.candidate;
                                                nearestDist = candidateDist;
                                                canvas.hud.updateArc();
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A found target receives the hit bit, one more counter and the shooter's
                        // aim and arcIndex; the combo timer restarts and the next shot waits
                        // arcSteps[arcIndex] ms.
                        if (player.target != null) {
                            player.speed = Stage.arcSteps[Stage.arcIndex];
                            player.flags |= 0x200000;
                            player.flags |= 0x400000;
                            player.target.hitFrom = player.aim;
                            player.target.hitKind = Stage.arcIndex;
                            switch (Stage.arcIndex) {
                                case 0:
                                    player.target.flags |= 0x10000;
                                    ++player.target.counter;
                                    break;
                                default:
                                    player.target.flags |= 0x10000;
                                    ++player.target.counter;
                                    break;
                            }

                            this.resetCounter();
                            return;
                        }

                        // With visible objects but no valid target the next search comes after 180
                        // ms; with none visible the previous interval is kept.
                        player.speed = 180;
                    }
                }
            }
        }

    }

    /**
     * Called after each hit the player lands, restarting the combo decay countdown.
     */
    private void resetCounter() {
        Stage.comboTimer = 0;
    }

    /**
     * Adds one combo count, rolling over to the next level (up to 8) with the count back to 1
     * after 8, and stores the combo on the object so paint can show the same points later. Points
     * are points * (baseScore + player gear) * comboLevel + comboCount * 10: with 5, 2, 1, level 3
     * and count 4 that is 5 * 3 * 3 + 40 = 85.
     */
    private void addScore(GameObject obj) {
        if (++Stage.comboCount > 8) {
            Stage.comboCount = 8;

            if (Stage.comboLevel < 8) {
                ++Stage.comboLevel;
                Stage.comboCount = 1;
            }
        }

        obj.comboLevel = Stage.comboLevel;
        obj.comboCount = Stage.comboCount;

        // GameAssets.score grows at once only in mode 1; targetScore grows in every mode.
        if (GameAssets.mode == 1) {
            GameAssets.score += obj.points * (GameAssets.baseScore + Stage.playerUnit.gear) * obj.comboLevel + obj.comboCount * 10;
        }

        GameAssets.targetScore += obj.points * (GameAssets.baseScore + Stage.playerUnit.gear) * obj.comboLevel + obj.comboCount * 10;
    }

    /**
     * Moves the player toward its current waypoint at its gear's speed and, on arrival, logs the
     * waypoint and then takes a junction, advances, or ends the run at the last waypoint.
     */
    private void moveAlongPath(GameObject obj) {
        if (this.isReversing(obj) == 1) {
            setAnimation(obj, (byte) 4, obj.overlayRow);
        }

        // gear 0 means stopped: back to state 1 with zero velocity until a gear is chosen again.
        if (obj.gear == 0) {
            obj.targeted = 1;
            setAnimation(obj, (byte) 1, (byte) 1);
            obj.motion.velocity.x = 0;
            obj.motion.velocity.y = 0;
            return;
        }

        this.followRoute(obj, speedSteps[obj.gear]);

        // followRoute sets 0x4000000 when within 8 pixels of the goal; only then is the step
        // logged and the index moved.
        if ((obj.flags & 0x4000000) == 67108864) {
            this.recordStep(obj);

            if (obj.type == 1) {
                // A waypoint with bit 1 and without bit 2 is a junction not yet taken: the route
                // named by its extra value is searched for the same waypoint, the player continues
                // from that position, and bit 2 is set so the junction is taken only once.
                if (((waypoints[routes[obj.route].steps[obj.routeStep]].flags & 1) == 1) && ((waypoints[routes[obj.route].steps[obj.routeStep]].flags & 2) != 2)) {
                    // switch onto the route linked to this waypoint
                    for (int i = 0; i < routes[waypoints[routes[obj.route].steps[obj.routeStep]].extra].length; ++i) {
                        if (routes[waypoints[routes[obj.route].steps[obj.routeStep]].extra].steps[i] == routes[obj.route].steps[obj.routeStep]) {
                            waypoints[routes[obj.route].steps[obj.routeStep]].flags |= 2;
                            obj.route = (byte) waypoints[routes[obj.route].steps[obj.routeStep]].extra;
                            obj.routeStep = i;
                            return;
                        }
                    }
                } else if ((++obj.routeStep > routes[obj.route].length - 1) && (obj.type == 1)) {
                    obj.gear = 0;
                    obj.motion.velocity.x = 0;
                    obj.motion.velocity.y = 0;
                    obj.routeStep = routes[obj.route].length - 1;
                    obj.candidateTimer = 0;
                    canvas.hud.showMessage(GameAssets.strings[47], (byte) 2);

                    if (GameAssets.mode == 0) {
                        canvas.resetStage();
                        obj.targeted = 99;
                    } else {
                        obj.targeted = 101;
                    }

                    setAnimation(obj, (byte) 1, (byte) 1);
                    Stage.recordedPath.steps = new int[Stage.pathLogLength];
                    Stage.recordedPath.length = Stage.pathLogLength;

                    for (int i = 0; i < Stage.recordedPath.length; ++i) {
                        Stage.recordedPath.steps[i] = Stage.pathLog[i];
                    }

                    Stage.pathLog = null;
                    return;
                }
            } else if (++obj.routeStep > routes[obj.route].length - 1) {
                obj.routeStep = 0;
                obj.motion.position.x = waypoints[routes[obj.route].steps[obj.routeStep]].x << 12;
                obj.motion.position.y = waypoints[routes[obj.route].steps[obj.routeStep]].y << 12;
            }
        }
    }

    /**
     * Replays the recorded path while a replay is playing and the panel is closed; otherwise the
     * player is held still.
     */
    private void seekTarget(GameObject obj) {
        if ((canvas.hud.replayPlaying == 1) && (canvas.hud.panelOpen == 0)) {
            obj.goalX = waypoints[Stage.recordedPath.steps[obj.routeStep]].x;
            obj.goalY = waypoints[Stage.recordedPath.steps[obj.routeStep]].y;

            // Same steering as followRoute, but the goals come from Stage.recordedPath and the
            // speed is fixed at speedSteps[2].
            int dirBits = 0;

            if (obj.goalX < obj.mapX - 4) {
                dirBits = 2;
            } else if (obj.goalX > obj.mapX + 4) {
                dirBits = 1;
            }

            if (obj.goalY < obj.mapY - 4) {
                dirBits |= 4;
            } else if (obj.goalY > obj.mapY + 4) {
                dirBits |= 8;
            }

            this.setDirection(obj, dirBits);
            this.moveInDirection(obj, speedSteps[2]);
            obj.flags &= 0xfbffffff;

            if (this.approxDistance(obj.mapX, obj.mapY, obj.goalX, obj.goalY) < 8) {
                obj.flags |= 0x4000000;

                // replayStep cycles 0 to 4, one step per reached waypoint.
                if (++World.replayStep >= 5) {
                    World.replayStep = 0;
                }

                // After the last recorded waypoint the replay wraps to the start and stops; it
                // moves to state 101 only when pendingScore is 0, otherwise it runs again from the
                // first waypoint.
                if (++obj.routeStep > Stage.recordedPath.length - 1) {
                    obj.routeStep = 0;
                    obj.candidateTimer = 0;
                    obj.motion.velocity.x = 0;
                    obj.motion.velocity.y = 0;

                    if (GameAssets.pendingScore == 0) {
                        obj.targeted = 101;
                    }
                }

                // Reaching the step hud.rewindStep starts the tally that paint performs.
                if (canvas.hud.rewindStep == obj.routeStep) {
                    canvas.hud.tallying = true;
                }
            }
        } else {
            obj.motion.velocity.x = 0;
            obj.motion.velocity.y = 0;
        }

    }

    /**
     * Stationary enemy that turns toward the player, shoots when in range, and dies once its
     * stackCount is used up; state 127 is final and holds it still.
     */
    private void updateWalker(GameObject obj) {
        if (obj.targeted == 127) {
            obj.motion.velocity.x = 0;
            obj.motion.velocity.y = 0;
            return;
        }

        // A new hit enters state 2 once, spawns a type 20 effect and starts a 250 ms delay;
        // clearing 0x10 also ends the distance wait below.
        if (((obj.flags & 0x10000) == 65536) && ((obj.flags & 0x20000) != 131072) && (obj.targeted != 2)) {
            obj.targeted = 2;
            setAnimation(obj, (byte) 1, (byte) 1);
            this.spawnActor(null, (byte) 20, obj.mapX, obj.mapY, obj.group, (byte) 0, (short) 0, (short) 0, (byte) 99, 0);
            obj.startTime = 0L;
            obj.elapsed = 250L;
            obj.flags &= ~0x10;
        }

        // While 0x10 is set the walker waits until the player comes within power pixels by
        // approxDistance.
        if ((obj.flags & 0x10) == 16) {
            if (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) > obj.power) {
                return;
            }

            obj.flags &= ~0x10;
        }

        switch (obj.targeted) {
            case 0:
                obj.aim = this.getDirection(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY);
                obj.facing = obj.aim;

                if (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) <= obj.power) {
                    obj.targeted = 1;
                    obj.startTime = 0L;
                }
                break;
            case 1:
                obj.aim = this.getDirection(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY);
                obj.facing = obj.aim;

                // Leaving needs power + 32, more than the distance needed to engage, so a player
                // at the edge does not toggle the state each pass.
                if (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) > obj.power + 32) {
                    obj.targeted = 0;
                    setAnimation(obj, (byte) 1, (byte) 1);
                    break;
                }

                obj.startTime += canvas.deltaTime;

                // A shot lands when the player is not already hit and is in line of sight; it sets
                // the player's hit bit and hitFrom, which updatePlayer turns into damage.
                if (obj.startTime >= obj.speed) {
                    obj.startTime = 0L;

                    if (((Stage.playerUnit.flags & 0x10000) != 65536) && this.hasLineOfSight(obj.mapX + obj.centerX, obj.mapY + obj.centerY, Stage.playerUnit)) {
                        obj.flags |= 0x200000;
                        obj.flags |= 0x400000;
                        Stage.playerUnit.flags |= 0x10000;
                        Stage.playerUnit.hitFrom = obj.aim;
                    }
                }
                break;
            case 2:
                obj.startTime += canvas.deltaTime;

                if (obj.startTime >= obj.elapsed) {
                    obj.startTime = 0L;
                    obj.flags &= ~0x10000;
                    // All hits gathered in counter are applied together; death needs stackCount
                    // below 0, so a walker with stackCount 2 survives two hits and falls on the
                    // third.
                    obj.stackCount -= obj.counter;
                    obj.counter = 0;

                    if (obj.stackCount < 0) {
                        obj.targeted = 3;
                        setAnimation(obj, (byte) 1, (byte) 1);

                        // Bit 0x1000000 marks the object defeated and saves where it fell, only
                        // once; after the run paint puts it back there.
                        if ((obj.flags & 0x1000000) != 16777216) {
                            obj.flags |= 0x1000000;
                            obj.prevX = obj.mapX;
                            obj.prevY = obj.mapY;
                        }

                        this.addScore(obj);

                        if ((obj.flags & 0x20) != 32) {
                            obj.motion.velocity.x = 0;
                            obj.motion.velocity.y = 0;
                        }

                        this.resetDirection(obj);

                        if ((obj.flags & 0x20) == 32) {
                            obj.aim = 0;
                            obj.facing = 0;
                            obj.flags &= ~0x20;
                        } else if ((obj.hitKind > 4) || (obj.hitKind < 0)) {
                            obj.hitKind = 0;
                        }

                        if (obj.facing < 4) {
                            obj.aim = 0;
                            obj.facing = 0;
                        } else {
                            obj.aim = 1;
                            obj.facing = 1;
                        }

                        obj.stackCount = 0;
                        obj.flags |= 0x20000;

                        // A defeated object carrying 0x20000000 raises its own 0x40000000, the bit
                        // that triggers, attacks, spawners and type 10 chasers test on themselves.
                        if ((obj.flags & 0x20000000) == 536870912) {
                            obj.flags |= 0x40000000;
                        }

                        if (assets.random(0, 1) == 1) {
                            assets.playSound((byte) 2, 1);
                        }
                        break;
                    }

                    obj.targeted = 0;
                    setAnimation(obj, (byte) 1, (byte) 1);
                }
                break;
            case 3:
                this.updateDeath(obj);
                break;
            default:
                break;
        }

        // Live walkers animate every 70 ms, with both columns wrapping.
        if (obj.targeted < 3) {
            obj.candidateTimer += canvas.deltaTime;

            if (obj.candidateTimer > 70) {
                obj.candidateTimer = 0;

                if (++obj.frameCol >= animFrames[obj.frameRow].length) {
                    obj.frameCol = 0;
                }

                if (++obj.overlayCol >= animFrames[obj.overlayRow].length) {
                    obj.overlayCol = 0;
                }
            }
        }
    }

    /**
     * Enemy that patrols its route back and forth and fires at the player when in range; type 10
     * stays idle until bit 0x40000000 is set and stops once it reaches the end of its route.
     */
    private void updateChaser(GameObject obj) {
        if (obj.targeted == 127) {
            obj.motion.velocity.x = 0;
            obj.motion.velocity.y = 0;
            return;
        }

        // A chaser with route 99 has no route to follow and becomes a type 2 walker permanently.
        if (obj.route == 99) {
            obj.type = 2;
            return;
        }

        if (((obj.flags & 0x10000) == 65536) && ((obj.flags & 0x20000) != 131072) && (obj.targeted != 2)) {
            obj.targeted = 2;
            obj.motion.velocity.x = 0;
            obj.motion.velocity.y = 0;
            setAnimation(obj, (byte) 1, (byte) 1);
            this.spawnActor(null, (byte) 20, obj.mapX, obj.mapY, obj.group, (byte) 0, (short) 0, (short) 0, (byte) 99, 0);
            obj.startTime = 0L;
            obj.elapsed = 250L;
            obj.flags &= ~0x10;
        }

        if ((obj.flags & 0x10) == 16) {
            if (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) > obj.power) {
                return;
            }

            obj.flags &= ~0x10;
        }

        if ((obj.type == 10) && ((obj.flags & 0x40000000) != 1073741824)) {
            return;
        }

        switch (obj.targeted) {
            case 0:
                obj.targeted = 1;
                setAnimation(obj, (byte) 3, (byte) 1);
                break;
            case 1:
                obj.startTime += canvas.deltaTime;
                obj.aim = this.getDirection(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY);

                // startTime keeps growing while the player is out of range or already hit, so the
                // chaser fires at once when the player next comes in range and in sight.
                if (((Stage.playerUnit.flags & 0x10000) != 65536) && (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) <= obj.power) && (obj.startTime >= obj.speed)) {
                    obj.startTime = 0L;

                    if (this.hasLineOfSight(obj.mapX + obj.centerX, obj.mapY + obj.centerY, Stage.playerUnit)) {
                        obj.flags |= 0x200000;
                        obj.flags |= 0x400000;
                        Stage.playerUnit.flags |= 0x10000;
                        Stage.playerUnit.hitFrom = obj.aim;
                    }
                }

                if (this.isReversing(obj) == 1) {
                    setAnimation(obj, (byte) 4, obj.overlayRow);
                }

                // Bit 0x8000000 marks walking backwards; a type 10 with it set stays still, which
                // is why type 10 stops at its route's end.
                if ((obj.type == 10) && ((obj.flags & 0x8000000) == 134217728)) {
                    obj.motion.velocity.x = 0;
                    obj.motion.velocity.y = 0;
                    break;
                }

                this.followRoute(obj, speedSteps[3]);

                // On arrival the step moves forward, or back while reversing; reaching either end
                // clamps the step and flips the direction, giving a back-and-forth patrol.
                if ((obj.flags & 0x4000000) == 67108864) {
                    // 0x8000000 marks walking the route backwards
                    if ((obj.flags & 0x8000000) == 134217728) {
                        if (--obj.routeStep < 0) {
                            obj.routeStep = 0;
                            obj.flags &= 0xf7ffffff;
                        }
                        break;
                    }

                    if (++obj.routeStep > routes[obj.route].length - 1) {
                        obj.routeStep = routes[obj.route].length - 1;
                        obj.flags |= 0x8000000;

                        if (obj.type == 10) {
                            setAnimation(obj, (byte) 1, (byte) 1);
                        }
                    }
                }
                break;
            case 2:
                obj.startTime += canvas.deltaTime;

                if (obj.startTime >= obj.elapsed) {
                    obj.startTime = 0L;
                    obj.flags &= ~0x10000;
                    obj.stackCount -= obj.counter;
                    obj.counter = 0;

                    if (obj.stackCount < 0) {
                        obj.targeted = 3;

                        if ((obj.flags & 0x1000000) != 16777216) {
                            obj.flags |= 0x1000000;
                            obj.prevX = obj.mapX;
                            obj.prevY = obj.mapY;
                        }

                        this.addScore(obj);
                        obj.motion.velocity.x = 0;
                        obj.motion.velocity.y = 0;
                        this.resetDirection(obj);

                        if ((obj.flags & 0x20) == 32) {
                            obj.aim = 0;
                            obj.facing = 0;
                        } else if ((obj.hitKind > 4) || (obj.hitKind < 0)) {
                            obj.hitKind = 0;
                        }

                        setAnimation(obj, (byte) 1, (byte) 1);

                        if (obj.facing < 4) {
                            obj.aim = 0;
                            obj.facing = 0;
                        } else {
                            obj.aim = 1;
                            obj.facing = 1;
                        }

                        obj.stackCount = 0;
                        obj.flags |= 0x20000;

                        if ((obj.flags & 0x20000000) == 536870912) {
                            obj.flags |= 0x40000000;
                        }

                        // Only chaser deaths count toward an attack lock; the counter stays at -1
                        // when no lock is running.
                        if (Stage.lockKills != -1) {
                            ++Stage.lockKills;
                        }

                        if (assets.random(0, 1) == 1) {
                            assets.playSound((byte) 2, 1);
                        }
                        break;
                    }

                    obj.targeted = 0;
                    setAnimation(obj, (byte) 1, (byte) 1);
                }
                break;
            case 3:
                this.updateDeath(obj);
                break;
            default:
                break;
        }

        if (obj.targeted < 3) {
            obj.candidateTimer += canvas.deltaTime;

            if (obj.candidateTimer > 70) {
                obj.candidateTimer = 0;

                if (++obj.frameCol >= animFrames[obj.frameRow].length) {
                    obj.frameCol = 0;
                }

                if (++obj.overlayCol >= animFrames[obj.overlayRow].length) {
                    obj.overlayCol = 0;
                }
            }
        }
    }

    /**
     * State 0 waits until the spawner carries both 0x10000000 and 0x40000000; state 1 then creates
     * one type 3 chaser every speed ms at the spawner's position, with half that value as its
     * speed and the spawner's power and route, until group have been made.
     */
    private void updateSpawner(GameObject obj) {
        switch (obj.targeted) {
            case 0:
                if (((obj.flags & 0x10000000) == 268435456) && ((obj.flags & 0x40000000) == 1073741824)) {
                    obj.targeted = 1;
                    obj.gear = 0;
                    obj.startTime = 0L;
                    obj.candidateTimer = 0;
                    return;
                }
                break;
            case 1:
                obj.candidateTimer += canvas.deltaTime;

                if (obj.candidateTimer > obj.speed) {
                    obj.candidateTimer = 0;
                    // Each spawned chaser starts with stackCount 0, so a single hit defeats it (0
                    // - 1 is below 0); gear counts the chasers made, so group 3 gives three
                    // chasers and then state 2, which does nothing.
                    obj.target = new GameObject(canvas, assets, (byte) 3, obj.mapX, obj.mapY, (byte) 0, (byte) 0, (short) (obj.speed >> 1), obj.power, obj.route, 0);
                    objects.add(obj.target);

                    if (++obj.gear == obj.group) {
                        obj.targeted = 2;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * A switch takes damage when hit and turns once stackCount drops below 1; then it drops a type
     * 23 object 4 pixels below itself, raises 0x40000000 if it carries 0x20000000, and ends in
     * state 4.
     */
    final void updateSwitch(GameObject obj) {
        if ((obj.flags & 0x20000) == 131072) {
            return;
        }

        if ((obj.flags & 0x10000) == 65536) {
            obj.flags &= ~0x10000;
            obj.stackCount -= obj.counter;

            if (obj.stackCount < 1) {
                obj.targeted = 3;

                if ((obj.flags & 0x1000000) != 16777216) {
                    obj.flags |= 0x1000000;
                    obj.prevX = obj.mapX;
                    obj.prevY = obj.mapY;
                }
            } else {
                obj.targeted = 1;
            }
        }

        switch (obj.targeted) {
            case 1:
                obj.targeted = 2;
                break;
            case 3:
                this.spawnActor(null, (byte) 23, obj.mapX, obj.mapY + 4, obj.group, (byte) 0, (short) 0, (short) 0, (byte) 99, 0);

                if ((obj.flags & 0x20000000) == 536870912) {
                    obj.flags |= 0x40000000;
                }

                obj.flags |= 0x20000;
                obj.motion.velocity.x = 0;
                obj.motion.velocity.y = 0;
                obj.targeted = 4;
                break;
            default:
                break;
        }

        // Frame 0 before the switch turns and frame 1 from then on; the overlay shows the same
        // column.
        if (obj.targeted < 3) {
            obj.frameCol = 0;
        } else {
            obj.frameCol = 1;
        }

        obj.overlayCol = obj.frameCol;
    }

    /**
     * The object a switch drops: every 80 ms it moves 4 pixels down and advances a frame, stopping
     * at frame 2 in state 1, so from frame 0 it falls 8 pixels in two steps.
     */
    final void updateIdle(GameObject obj) {
        if (obj.targeted == 0) {
            obj.candidateTimer += canvas.deltaTime;

            if (obj.candidateTimer > 80) {
                obj.mapY += 4;
                obj.candidateTimer = 0;

                if (++obj.frameCol >= 2) {
                    obj.frameCol = 2;
                    obj.targeted = 1;
                }
            }
        }
    }

    /**
     * Plays a type 20 or 21 effect once at 80 ms per frame, then holds the last frame and sets
     * 0x40000 so updateActors removes it and frees its pool slot; type 21 also releases
     * Stage.hitEffectActive so another can spawn.
     */
    final void updateEffect(GameObject obj) {
        if ((obj.flags & 0x40000) == 262144) {
            return;
        }

        // type 21 follows the player
        if ((obj.type == 21) && (Stage.playerUnit != null)) {
            obj.mapX = Stage.playerUnit.mapX;
            obj.mapY = Stage.playerUnit.mapY;
        }

        obj.candidateTimer += canvas.deltaTime;

        if (obj.candidateTimer > 80) {
            obj.candidateTimer = 0;

            if (++obj.frameCol >= animFrames[obj.frameRow].length) {
                obj.frameCol = (byte) (animFrames[obj.frameRow].length - 1);

                if (obj.type == 21) {
                    Stage.hitEffectActive = 0;
                }

                obj.flags |= 0x40000;
            }
        }

    }

    /**
     * A hit in state 0 saves the position under 0x1000000, raises the combo level by one (count
     * back to 1, capped at level 8), plays sound 4 and switches to row 10. State 0 loops its row,
     * state 1 plays row 10 once and then hides the object with 0x1000, and state 2 shows frame 1
     * again once the run is finished.
     */
    final void updateBounce(GameObject obj) {
        if (((obj.flags & 0x10000) == 65536) && (obj.targeted == 0)) {
            if ((obj.flags & 0x1000000) != 16777216) {
                obj.flags |= 0x1000000;
                obj.prevX = obj.mapX;
                obj.prevY = obj.mapY;
            }

            setAnimation(obj, (byte) 10, (byte) 10);

            if (Stage.comboLevel < 8) {
                ++Stage.comboLevel;
                Stage.comboCount = 1;
            }

            obj.targeted = 1;

            if ((obj.flags & 0x20000000) == 536870912) {
                obj.flags |= 0x40000000;
            }

            assets.playSound((byte) 4, 1);
        }

        switch (obj.targeted) {
            case 0:
                obj.candidateTimer += canvas.deltaTime;

                if (obj.candidateTimer > 80) {
                    obj.candidateTimer = 0;

                    if (++obj.frameCol >= animFrames[obj.frameRow].length) {
                        obj.frameCol = 0;
                        return;
                    }
                }
                break;
            case 1:
                obj.candidateTimer += canvas.deltaTime;

                if (obj.candidateTimer > 80) {
                    obj.candidateTimer = 0;

                    if (++obj.frameCol >= animFrames[obj.frameRow].length) {
                        obj.frameCol = (byte) (animFrames[obj.frameRow].length - 1);
                        obj.flags |= 0x1000;
                        obj.targeted = 2;
                        return;
                    }
                }
                break;
            case 2:
                if (GameAssets.finished) {
                    obj.flags &= ~0x1000;
                    obj.frameCol = 1;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Moves to state 1 once: when its own 0x40000000 arrives if it carries 0x10000000, or
     * otherwise when the player comes within power pixels, raising 0x40000000 if it carries
     * 0x20000000.
     */
    final void updateTrigger(GameObject obj) {
        if ((obj.flags & 0x40000) == 262144) {
            return;
        }

        switch (obj.targeted) {
            case 0:
                if ((obj.flags & 0x10000000) == 268435456) {
                    if ((obj.flags & 0x40000000) == 1073741824) {
                        obj.targeted = 1;
                        return;
                    }
                    break;
                }

                if (this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) <= obj.power) {
                    obj.targeted = 1;

                    if ((obj.flags & 0x20000000) == 536870912) {
                        obj.flags |= 0x40000000;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts an attack lock: Stage.lockKills becomes 0 and the living player is stopped, which
     * halts its route travel; the lock ends when lockKills reaches group chaser kills, releasing
     * the player with lockKills = -1 and moving this object to state 2. Group 3 holds the player
     * until three chasers fall.
     */
    final void updateAttack(GameObject obj) {
        if ((obj.flags & 0x40000) == 262144) {
            return;
        }

        switch (obj.targeted) {
            case 0:
                if ((obj.flags & 0x10000000) == 268435456) {
                    if (((obj.flags & 0x40000000) == 1073741824) && (Stage.playerUnit != null) && (Stage.playerUnit.stackCount > 0)) {
                        Stage.lockKills = 0;
                        Stage.playerUnit.motion.velocity.x = 0;
                        Stage.playerUnit.motion.velocity.y = 0;
                        setAnimation(Stage.playerUnit, (byte) 1, (byte) 1);
                        obj.targeted = 1;
                        return;
                    }
                    break;
                }

                if ((this.approxDistance(obj.mapX, obj.mapY, Stage.playerUnit.mapX, Stage.playerUnit.mapY) <= obj.power) && (Stage.playerUnit.stackCount > 0)) {
                    Stage.lockKills = 0;
                    Stage.playerUnit.motion.velocity.x = 0;
                    Stage.playerUnit.motion.velocity.y = 0;
                    setAnimation(Stage.playerUnit, (byte) 1, (byte) 1);

                    if ((obj.flags & 0x20000000) == 536870912) {
                        obj.flags |= 0x40000000;
                    }

                    obj.targeted = 1;
                    return;
                }
                break;
            case 1:
                if (Stage.lockKills >= obj.group) {
                    Stage.lockKills = -1;
                    setAnimation(Stage.playerUnit, (byte) 3, (byte) 1);
                    obj.targeted = 2;
                }
                break;
            default:
                break;
        }

    }

    // Walks a line from (fromX, fromY) to the target's pivot and checks every tile on the way.
    final boolean hasLineOfSight(int fromX, int fromY, GameObject other) {
        // Only a target whose screen position and centre extent lie inside the canvas can be seen;
        // any other target gives false.
        if ((other.screenX + other.centerX > 0) && (other.screenX < canvas.width) && (other.screenY + other.centerY > 0) && (other.screenY < canvas.height)) {
            int targetX = other.mapX + other.centerX;
            int targetY = other.mapY + other.centerY;
            int dy = targetY - fromY;
            int dx = targetX - fromX;
            int stepY;
            if (dy < 0) {
                dy = -dy;
                stepY = -1;
            } else {
                stepY = 1;
            }

            int stepX;
            if (dx < 0) {
                dx = -dx;
                stepX = -1;
            } else {
                stepX = 1;
            }

            // Bresenham walk with doubled deltas so the error term stays integral. For dx 4 and dy
            // 2 the error starts at 0 and the walk visits (1,1), (2,1), (3,2), (4,2) relative to
            // the start, ending exactly on the target.
            int dy2 = dy << 1;
            int dx2 = dx << 1;
            // Each pixel is tested with the tile under it and its offset inside that tile,
            // starting with the origin; all coordinates must stay non-negative and inside
            // TileMap.tiles.
            if (this.isTileBlocked(TileMap.tiles[fromY / TileMap.tileHeight][fromX / TileMap.tileWidth], fromX - TileMap.tileWidth * (fromX / TileMap.tileWidth), fromY - TileMap.tileHeight * (fromY / TileMap.tileHeight))) {
                return false;
            }

            if (dx2 > dy2) {
                int error = dy2 - (dx2 >> 1);

                while (fromX != targetX) {
                    if (error >= 0) {
                        fromY += stepY;
                        error -= dx2;
                    }

                    fromX += stepX;
                    error += dy2;

                    if (this.isTileBlocked(TileMap.tiles[fromY / TileMap.tileHeight][fromX / TileMap.tileWidth], fromX - TileMap.tileWidth * (fromX / TileMap.tileWidth), fromY - TileMap.tileHeight * (fromY / TileMap.tileHeight))) {
                        return false;
                    }
                }
            } else {
                int error = dx2 - (dy2 >> 1);

                while (fromY != targetY) {
                    if (error >= 0) {
                        fromX += stepX;
                        error -= dy2;
                    }

                    fromY += stepY;
                    error += dx2;

                    if (this.isTileBlocked(TileMap.tiles[fromY / TileMap.tileHeight][fromX / TileMap.tileWidth], fromX - TileMap.tileWidth * (fromX / TileMap.tileWidth), fromY - TileMap.tileHeight * (fromY / TileMap.tileHeight))) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    // No tile blocks sight at the moment.
    final boolean isTileBlocked(int tile, int localX, int localY) {
        return false;
    }

    /**
     * Octagonal estimate: the larger axis distance plus half the smaller, in integers. For offsets
     * 30 and 40 it gives 40 + 15 = 55 where the true distance is 50.
     */
    private int approxDistance(int x1, int y1, int x2, int y2) {
        int distX = GameAssets.abs(x2 - x1);
        int distY = GameAssets.abs(y2 - y1);
        return distX > distY ? distX + (distY >> 1) : distY + (distX >> 1);
    }

    /**
     * Sorts the offset into one of the eight facings used by dirAngles: mostly vertical gives 0,
     * mostly horizontal 2, otherwise the diagonal 1, then it mirrors for downward and leftward
     * offsets. For dx -6 and dy 8 neither half exceeds the other axis, so 1, then 4 - 1 = 3, then
     * 8 - 3 = 5 (down-left).
     */
    public final byte getDirection(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int distX = GameAssets.abs(dx);
        int dy = y2 - y1;
        int distY = GameAssets.abs(dy);
        byte dir = 1;

        if (distY >> 1 > distX) {
            dir = 0;
        } else if (distX >> 1 > distY) {
            dir = 2;
        }

        if (dy > 0) {
            dir = (byte) (4 - dir);
        }

        if (dx < 0) {
            dir = (byte) (8 - dir);
        }

        // Masking turns 8 into 0, the case of a mostly upward offset leaning left.
        dir = (byte) (dir & 7);
        return dir;
    }

    /**
     * dirMap turns the steering bits into a facing; entries equal to 8 (no bits, or opposite bits
     * together) keep the current facing.
     */
    public final void setDirection(GameObject obj, int dirBits) {
        byte dir;
        if ((dir = this.dirMap[dirBits]) != 8) {
            obj.facing = dir;
        }

    }

    /**
     * sinTable[angle + 90] serves as the cosine and y is the negated sine, so 90 degrees points
     * toward smaller y, matching getDirection's facing 0 for a target above; with dirAngles the
     * index reaches 405.
     */
    public final void setVelocity(GameObject obj, int speed, int angle) {
        obj.motion.velocity.x = speed * GameAssets.sinTable[angle + 90];
        obj.motion.velocity.y = speed * -GameAssets.sinTable[angle];
    }

    public final void moveInDirection(GameObject obj, int speed) {
        this.setVelocity(obj, speed, dirAngles[obj.facing]);
    }

    private void resetDirection(GameObject obj) {
        obj.aim = 0;
        obj.facing = 0;
    }

    /**
     * Dying enemies blink with Stage.blinkOn through the hide bit and stand still; after 1000 ms,
     * or at once when off screen (bit 0x80000000 clear), they return to the idle sheet and enter
     * the final state 127.
     */
    private void updateDeath(GameObject obj) {
        if (Stage.blinkOn) {
            obj.flags |= 0x1000;
        } else {
            obj.flags &= ~0x1000;
        }

        obj.motion.velocity.x = 0;
        obj.motion.velocity.y = 0;
        obj.startTime += canvas.deltaTime;
        if (obj.startTime >= 1000L || (obj.flags & 0x80000000) != Integer.MIN_VALUE) {
            obj.startTime = 0L;
            this.resetActor(obj);
            obj.targeted = 127;
        }

    }

    /**
     * Heading from the current waypoint to the next one, so routeStep + 1 must still lie inside
     * the route; route 99 reports 90, facing up.
     */
    public final int getFacingAngle(GameObject obj) {
        if (obj.route == 99) {
            return 90;
        } else {
            obj.goalX = waypoints[routes[obj.route].steps[obj.routeStep]].x;
            obj.goalY = waypoints[routes[obj.route].steps[obj.routeStep]].y;
            return dirAngles[this.getDirection(obj.goalX, obj.goalY, waypoints[routes[obj.route].steps[obj.routeStep + 1]].x, waypoints[routes[obj.route].steps[obj.routeStep + 1]].y)];
        }
    }

    /**
     * Steers toward the current waypoint and flags arrival; the caller decides what to do with
     * 0x4000000.
     */
    private void followRoute(GameObject obj, int speed) {
        if (obj.route == 99) {
            return;
        }

        obj.goalX = waypoints[routes[obj.route].steps[obj.routeStep]].x;
        obj.goalY = waypoints[routes[obj.route].steps[obj.routeStep]].y;
        int dirBits = 0;
        // A 4 pixel dead zone on each axis keeps the object from flipping direction around a goal
        // it is nearly on; inside both zones dirBits is 0 and the facing is kept.
        if (obj.goalX < obj.mapX - 4) {
            dirBits = 2;
        } else if (obj.goalX > obj.mapX + 4) {
            dirBits = 1;
        }

        if (obj.goalY < obj.mapY - 4) {
            dirBits |= 4;
        } else if (obj.goalY > obj.mapY + 4) {
            dirBits |= 8;
        }

        this.setDirection(obj, dirBits);
        this.moveInDirection(obj, speed);
        // The arrival bit is cleared on every call and set again only within 8 pixels, so it
        // reflects this pass alone.
        obj.flags &= 0xfbffffff;
        if (this.approxDistance(obj.mapX, obj.mapY, obj.goalX, obj.goalY) < 8) {
            obj.flags |= 0x4000000;
        }

    }

    // Returns 1 when the facing is the opposite of the aim while the base animation is 4.
    public final int isReversing(GameObject obj) {
        // For facings 0 to 7 this equals aim == (facing + 4) & 7, tested only when overlayRow is
        // 4.
        if (obj.overlayRow != 4) {
            return 0;
        } else if ((obj.facing == 0) && (obj.aim == 4)) {
            return 1;
        } else if ((obj.facing == 1) && (obj.aim == 5)) {
            return 1;
        } else if ((obj.facing == 2) && (obj.aim == 6)) {
            return 1;
        } else if ((obj.facing == 3) && (obj.aim == 7)) {
            return 1;
        } else if ((obj.facing == 4) && (obj.aim == 0)) {
            return 1;
        } else if ((obj.facing == 5) && (obj.aim == 1)) {
            return 1;
        } else if ((obj.facing == 6) && (obj.aim == 2)) {
            return 1;
        } else {
            return (obj.facing == 7) && (obj.aim == 3) ? 1 : 0;
        }
    }

    /**
     * Appends the current waypoint index to Stage.pathLog, which needs room for one entry per
     * arrival; moveAlongPath later copies pathLogLength entries into the replay path.
     */
    private void recordStep(GameObject obj) {
        Stage.pathLog[Stage.pathLogLength] = (byte) routes[obj.route].steps[obj.routeStep];
        ++Stage.pathLogLength;
    }

    /**
     * Two passes: the first computes positions and visibility and rebuilds visibleObjects, the
     * second draws. During play every visible, unhidden object is drawn; once GameAssets.finished
     * is set only objects seen during play (0x80000) are drawn and tallied.
     */
    public final void paint(Graphics graphics, int viewX, int viewY) {
        visibleObjects.clear();

        for (int i = 0; i < objects.size(); ++i) {
            GameObject obj = objects.get(i);
            // The on-screen bit is cleared first and set again below only if the object overlaps
            // the view, so state machines that test it see the latest paint.
            obj.flags &= 0x7fffffff;

            // After the run, defeated objects are pinned where they fell, including their motion
            // position so the next step keeps them there.
            if (GameAssets.finished && ((obj.flags & 0x1000000) == 16777216)) {
                if (obj.motion != null) {
                    obj.motion.position.x = obj.prevX << 12;
                    obj.motion.position.y = obj.prevY << 12;
                }

                obj.mapX = obj.prevX;
                obj.mapY = obj.prevY;
            }

            if ((obj != null) && (obj.sheet != null)) {
                if (obj.motion != null) {
                    obj.mapX = obj.motion.position.x >> 12;
                    obj.mapY = obj.motion.position.y >> 12;
                }

                obj.screenX = obj.mapX - obj.centerX - viewX;
                obj.screenY = obj.mapY - obj.centerY - viewY;

                // The player is always placed; other objects marked 0x40000 are skipped.
                // Visibility needs the cell rectangle to overlap the view between World.hudTop and
                // the canvas height.
                if ((obj.type == 1) || ((obj.flags & 0x40000) != 262144)) {
                    if ((obj.screenX + obj.sheet.getCellWidth() > 0) && (obj.screenX < canvas.width) && (obj.screenY + obj.sheet.getCellHeight() > World.hudTop) && (obj.screenY < canvas.height)) {
                        obj.flags |= 0x80000000;

                        if (((obj.flags & 0x1000) != 4096) || (obj.type == 8)) {
                            visibleObjects.add(obj);

                            // Bit 0x80000 records that the object was seen during play; a type 10
                            // counts only after 0x40000000 has woken it.
                            if (!GameAssets.finished) {
                                switch (obj.type) {
                                    case 10:
                                        if ((obj.flags & 0x40000000) == 1073741824) {
                                            obj.flags |= 0x80000;
                                        }
                                        break;
                                    default:
                                        obj.flags |= 0x80000;
                                        break;
                                }
                            }
                        }
                    } else if (obj.frozen == 1) {
                        obj.flags |= 0x20000;
                        obj.flags |= 0x40000;
                    }
                }
            }
        }

        visibleObjects.flush();

        for (int i = 0; i < visibleObjects.size(); ++i) {
            GameObject obj;
            if (((obj = visibleObjects.get(i)).flags & 0x1000) != 4096) {
                if (GameAssets.finished) {
                    if ((obj.flags & 0x80000) == 524288) {
                        obj.draw(graphics);

                        // The tally handles each object once (0x100000): it counts enemies,
                        // switches and bouncers seen and defeated, the seen count guarded by
                        // 0x800000, and adds each defeated enemy's points to pendingScore.
                        if (canvas.hud.tallying && ((obj.flags & 0x100000) != 1048576)) {
                            obj.flags |= 0x100000;

                            switch (obj.type) {
                                case 2:
                                case 3:
                                case 10:
                                    if (((obj.flags & 0x800000) != 8388608) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                        obj.flags |= 0x800000;
                                        ++World.enemiesSeen;
                                    }

                                    if ((obj.flags & 0x1000000) == 16777216) {
                                        ++World.enemiesDown;
                                        obj.targeted = 127;
                                    }
                                    break;
                                case 5:
                                    if (((obj.flags & 0x800000) != 8388608) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                        obj.flags |= 0x800000;
                                        ++World.switchesSeen;
                                    }

                                    if ((obj.flags & 0x1000000) == 16777216) {
                                        ++World.switchesDown;
                                    }
                                    break;
                                case 6:
                                    if (((obj.flags & 0x800000) != 8388608) && ((obj.flags & 0x80000000) == Integer.MIN_VALUE)) {
                                        obj.flags |= 0x800000;
                                        ++World.bouncersSeen;
                                    }

                                    if ((obj.flags & 0x1000000) == 16777216) {
                                        ++World.bouncersDown;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Only objects in state 127 add points, using the combo values
                            // addScore stored on the object.
                            if (obj.targeted == 127) {
                                GameAssets.pendingScore += obj.points * (GameAssets.baseScore + Stage.playerUnit.gear) * obj.comboLevel + obj.comboCount * 10;
                            }
                        }

                        // After the run the points label is drawn 8 pixels above each such object
                        // on every paint, not only on the tally pass.
                        if (obj.targeted == 127) {
                            assets.drawLabel(graphics, obj.screenX, obj.screenY - 8, " " + (obj.points * (GameAssets.baseScore + Stage.playerUnit.gear) * obj.comboLevel + obj.comboCount * 10) + " ", 10222747, 0, 1);
                        }
                    }
                } else {
                    obj.draw(graphics);
                }
            }
        }

    }

    static {
        // Starting values for statics without an initializer; the constructor and loadLevel reset
        // the rest.
        routeLen = 0;
        gateLen = 0;
        frameStart = 0L;
        nowTime = 0L;
    }
}
