package WelneTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** level_12: a junction onto route 0, and a trigger whose gate wakes a spawner and an attack trigger. */
public class RulesTest {

    @Test
    public void aJunctionAndAGateWithAnAttackTrigger() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        SaveData.achievementFlags = 0x03;
        Emulator.press(canvas, 256, 8, 256, 2, 256, 256);   // Play, single levels, level 2
        Emulator.waitFor("level 2", () -> Emulator.state(canvas) == 8);
        GameObject player = Stage.playerUnit;
        Emulator.waitFor("the player on its route", () -> player.targeted == 1);

        // the junction ends route 1: from the waypoint before it, the player turns onto route 0
        IntSeries route = LevelManager.routes[player.route];
        Anchor before = LevelManager.waypoints[route.steps[route.length - 2]];
        Anchor junction = LevelManager.waypoints[route.steps[route.length - 1]];
        // Positions are fixed point with 12 fraction bits: a waypoint at x 100 becomes 100 << 12 =
        // 409600.
        player.routeStep = route.length - 2;
        player.motion.position.x = before.x << 12;
        player.motion.position.y = before.y << 12;
        // Two ups raise the gear to 2, so the junction is reached sooner.
        Emulator.press(canvas, 1, 1);
        Emulator.waitFor("the junction", () -> player.route == 0, 30000);
        // Both low bits set mean the waypoint is a junction and has been taken.
        assertEquals(3, junction.flags & 3);         // a junction, now taken

        // the trigger opens its gate: the attack trigger holds the player until two chasers are down
        GameObject trigger = LevelManager.objects.get(4);
        // Moving the trigger onto the player sets it off.
        trigger.mapX = player.mapX;
        trigger.mapY = player.mapY;
        // lockKills is 0 while the attack trigger holds the player, and -1 once it releases.
        Emulator.waitFor("the attack trigger", () -> Stage.lockKills == 0);
        assertTrue((LevelManager.objects.get(5).flags & 0x40000000) != 0);
        int x = player.mapX, y = player.mapY;
        Thread.sleep(500);
        assertEquals("held", x, player.mapX);
        assertEquals("held", y, player.mapY);
        long end = System.currentTimeMillis() + 30000;
        // Each live chaser not yet fired at is moved beside the player with the aim reset to 0,
        // until the lock is released or 30 s pass.
        while (Stage.lockKills != -1 && System.currentTimeMillis() < end) {
            for (int i = 0; i < LevelManager.objects.size(); i++) {
                GameObject chaser = LevelManager.objects.get(i);
                if (chaser.type == 3 && (chaser.flags & 0x20000) == 0 && (chaser.flags & 0x10000) == 0) {
                    Emulator.enemyBeside(chaser, 40);
                    canvas.hud.setAngle(0);
                }
            }
            Thread.sleep(20);
        }
        assertEquals("released after two kills", -1, Stage.lockKills);
        Emulator.waitFor("the player to walk on", () -> player.mapX != x || player.mapY != y);
    }
}
