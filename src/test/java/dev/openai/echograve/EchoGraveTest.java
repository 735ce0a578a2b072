/*
 * Tests the grave mod through its public API and its loader descriptor, each test building a fresh
 * EchoGrave from an explicit config. A recorded death becomes a grave in the registry and also
 * becomes the player's last death for the back command, so several tests assert against both. The
 * tests also cover webhook posting to a local HTTP server, compass text, opening rights, decay and
 * warning timing, and the back cooldown. Times are derived from each grave's createdAt, so the
 * boundary checks do not depend on the wall clock.
 */
package dev.openai.echograve;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import dev.openai.echograve.fabric.EchoGraveFabric;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class EchoGraveTest {
    private static final Position ORIGIN = new Position("overworld", 0, 64, 0);

    /**
     * Config arguments in order are decay seconds, a fixed 60-second back cooldown, webhook flag,
     * webhook URL, XP flag and a final flag left true.
     */
    private static EchoGrave mod(long decaySeconds, boolean webhookEnabled, String webhookUrl, boolean storeXp) {
        return new EchoGrave(new EchoGraveConfig(decaySeconds, 60, webhookEnabled, webhookUrl, storeXp, true));
    }

    /**
     * Fills the fields the tests do not vary: name Steve, cause fell, 30 XP and one dirt item.
     */
    private static GraveRecord death(EchoGrave mod, String playerId, Position pos) {
        return mod.recordDeath(playerId, "Steve", "fell", pos, 30, List.of("dirt"));
    }

    @Test
    void loaderEntrypointBuildsModWithDefaults() throws Exception {
        // A missing fabric.mod.json gives a null stream and fails the test with a
        // NullPointerException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fabric.mod.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json.contains("\"id\": \"" + EchoGrave.MOD_ID + "\""));
            // Captures the class and the member from the first "main" entry written as
            // "Class::member".
            Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)::([^\"]+)\"").matcher(json);
            assertTrue(main.find());
            assertEquals(EchoGraveFabric.class.getName(), main.group(1));
            // Invokes that member as a static no-argument method, which is what fills
            // EchoGraveFabric.MOD before it is read below.
            Class.forName(main.group(1)).getMethod(main.group(2)).invoke(null);
        }
        EchoGraveConfig config = EchoGraveFabric.MOD.config();
        // Expected defaults are 1800 seconds of decay, a 60-second back cooldown, the webhook off
        // and XP stored.
        assertEquals(List.of(1800L, 60L, false, true), List.of(config.decaySeconds(), config.backCooldownSeconds(), config.webhookEnabled(), config.storeXp()));
    }

    @Test
    void deathBecomesGrave() {
        EchoGrave mod = mod(300, false, "", true);
        Position pos = new Position("overworld", 1.5, 64, -2);
        GraveRecord grave = mod.recordDeath("p1", "Steve", "lava", pos, 30, List.of("dirt", "stone"));
        assertEquals(grave, mod.graves().get(grave.id()).orElseThrow());
        assertEquals(List.of("dirt", "stone"), grave.itemIds());
        assertEquals(30, grave.xpAmount());
        assertEquals(300, grave.decaySeconds());
        // At creation only the owner is in the trusted set.
        assertEquals(Set.of("p1"), grave.trustedPlayers());
        assertEquals(pos, mod.backTeleportState().lastDeath("p1").orElseThrow());
        // With XP storage off, the 30 XP passed in is stored as 0.
        assertEquals(0, death(mod(300, false, "", false), "p1", pos).xpAmount());
    }

    @Test
    void placementTriesDeathSpotThenAboveThenStraightNeighbours() {
        List<GravePlacement.BlockOffset> offsets = GravePlacement.candidateOffsets();
        // The list holds 18 offsets: the death spot first, then one block above, and no diagonal
        // offsets, since each has x or z equal to zero.
        assertEquals(18, offsets.size());
        assertEquals(new GravePlacement.BlockOffset(0, 0, 0), offsets.get(0));
        assertEquals(new GravePlacement.BlockOffset(0, 1, 0), offsets.get(1));
        assertTrue(offsets.stream().allMatch(o -> o.x() == 0 || o.z() == 0));
        // The list must be unmodifiable, so callers cannot change the search order.
        assertThrows(UnsupportedOperationException.class, () -> offsets.add(offsets.get(0)));
    }

    @Test
    void webhookPostsJsonOnlyWhenEnabledWithUrl() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is queued as its method, its Content-Type and its body, so one string
            // comparison checks all three.
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Replies with 204 and no body, because a length of -1 means no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
            // One mod has the webhook disabled despite a valid URL, and the other has it enabled
            // with a blank URL; both must still record graves.
            EchoGrave off = mod(300, false, url, true), blank = mod(300, true, " ", true);
            assertTrue(off.graves().get(death(off, "p1", ORIGIN).id()).isPresent());
            assertTrue(blank.graves().get(death(blank, "p1", ORIGIN).id()).isPresent());
            // The quote and backslash in the name check JSON escaping.
            GraveRecord grave = mod(300, true, url, true).recordDeath("p2", "A\"b\\c", "fell", ORIGIN, 7, List.of());
            // Waits up to ten seconds, so the post need not arrive before recordDeath returns.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertEquals("POST application/json " + WebhookPayload.from(grave).toJson(), post);
            assertTrue(post.contains("\"playerName\":\"A\\\"b\\\\c\""));
            // No second post within 500 ms shows that the disabled and blank-URL mods sent
            // nothing.
            assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void compassPointsToNearestGraveOwnedOrTrusted() {
        EchoGrave mod = mod(300, false, "", true);
        // The grave at x 10.6 is 10.6 blocks away and reads as 11. The grave 30 blocks north is
        // farther, so the compass ignores it.
        GraveRecord near = death(mod, "p1", new Position("overworld", 10.6, 64, 0));
        death(mod, "p1", new Position("overworld", 0, 64, -30));
        assertEquals("11 blocks east", mod.compassText("p1", ORIGIN));
        assertEquals("No active grave", mod.compassText("p2", ORIGIN));
        // Trusting p2 on the near grave makes that grave count for p2's compass.
        mod.graves().trust(near.id(), "p2");
        assertEquals("11 blocks east", mod.compassText("p2", ORIGIN));
        // A grave in another dimension is ignored, so p3 has no grave at first.
        death(mod, "p3", new Position("the_nether", 1, 64, 0));
        assertEquals("No active grave", mod.compassText("p3", ORIGIN));
        death(mod, "p3", new Position("overworld", 0, 64, 50));
        // Positive z reads as south.
        assertEquals("50 blocks south", mod.compassText("p3", ORIGIN));

        // The larger axis wins: (-5, 3) gives west. Ties go to the z axis, so (3, -3) gives north
        // and (-3, 3) gives south.
        assertEquals("west", ORIGIN.directionTo(new Position("overworld", -5, 64, 3)));
        assertEquals("north", ORIGIN.directionTo(new Position("overworld", 3, 64, -3)));
        assertEquals("south", ORIGIN.directionTo(new Position("overworld", -3, 64, 3)));
    }

    @Test
    void onlyOwnerAndTrustedOpenUntilDecay() {
        EchoGrave mod = mod(300, false, "", true);
        GraveRecord grave = death(mod, "p1", ORIGIN);
        Instant t = grave.createdAt();
        assertFalse(grave.canOpen("p2", t));
        mod.graves().trust(grave.id(), "p2");
        // Access is checked on the record read back from the registry after trusting.
        GraveRecord trusted = mod.graves().get(grave.id()).orElseThrow();
        assertTrue(trusted.canOpen("p2", t));
        assertTrue(trusted.canOpen("p1", t));
        assertFalse(trusted.canOpen("p3", t));
        // At exactly the decay time the lock ends, and anyone may open the grave.
        assertTrue(trusted.canOpen("p3", t.plusSeconds(300)));
        UUID unknown = UUID.randomUUID();
        // Trusting an unknown id creates no grave.
        mod.graves().trust(unknown, "p2");
        assertTrue(mod.graves().get(unknown).isEmpty());
        assertEquals(List.of(trusted), mod.graves().active(t));
    }

    @Test
    void gravesDecayAndWarnInTheirLastTenSeconds() {
        EchoGrave mod = mod(1800, false, "", true);
        GraveRecord grave = death(mod, "p1", ORIGIN);
        Instant t = grave.createdAt();
        // Decay is inclusive: the grave is still alive at 1799 seconds and decayed at 1800.
        assertFalse(grave.isDecayed(t.plusSeconds(1799)));
        assertTrue(grave.isDecayed(t.plusSeconds(1800)));
        // The warning covers seconds 1790 up to but not including 1800, and it ends once the grave
        // decays.
        assertFalse(grave.isWarning(t.plusSeconds(1789)));
        assertTrue(grave.isWarning(t.plusSeconds(1790)));
        assertFalse(grave.isWarning(t.plusSeconds(1800)));
        GraveRecord shortLived = death(mod(5, false, "", true), "p1", ORIGIN);
        // A 5-second grave spends its whole life inside the ten-second window, so it warns from
        // creation.
        assertTrue(shortLived.isWarning(shortLived.createdAt()));
        assertEquals(List.of(grave), mod.graves().active(t.plusSeconds(1799)));
        // active leaves out decayed graves, but get still finds them, so decay does not remove
        // them from the registry.
        assertEquals(List.of(), mod.graves().active(t.plusSeconds(1800)));
        assertTrue(mod.graves().get(grave.id()).isPresent());
    }

    @Test
    void backKeepsLastDeathAndInclusiveCooldown() {
        EchoGrave mod = mod(300, false, "", true);
        BackTeleportState back = mod.backTeleportState();
        Duration cooldown = Duration.ofSeconds(mod.config().backCooldownSeconds());
        Instant t = Instant.ofEpochSecond(100);
        // A player who has never used back is allowed.
        assertTrue(back.canUseBack("p1", t, cooldown, false));
        back.markBackUsed("p1", t);
        // The cooldown is inclusive: 59 seconds later is refused and 60 seconds later is allowed.
        assertFalse(back.canUseBack("p1", t.plusSeconds(59), cooldown, false));
        assertTrue(back.canUseBack("p1", t.plusSeconds(60), cooldown, false));
        // Bypass allows back one second after use.
        assertTrue(back.canUseBack("p1", t.plusSeconds(1), cooldown, true));
        death(mod, "p1", ORIGIN);
        Position second = new Position("the_nether", 5, 70, 5);
        death(mod, "p1", second);
        // A later death replaces the stored last-death position.
        assertEquals(second, back.lastDeath("p1").orElseThrow());
    }
}
