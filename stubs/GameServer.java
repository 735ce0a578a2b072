// Plain stand-in for the game server and its mod loader, which no reachable registry serves; not
// part of the mod. It starts the mod from fabric.mod.json as the loader does, then turns event
// lines from standard input into calls on EchoGraveFabric.MOD, one answer line each.
// Run: mvn -B -q compile && java -cp target/classes stubs/GameServer.java

import dev.openai.echograve.EchoGrave;
import dev.openai.echograve.GravePlacement;
import dev.openai.echograve.GraveRecord;
import dev.openai.echograve.Position;
import dev.openai.echograve.fabric.EchoGraveFabric;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer {
    private static final Set<String> placedBlocks = new HashSet<>();
    /**
     * The clock starts at real time but moves only on wait events, unlike a running server's
     * clock.
     */
    private static Instant clock = Instant.now();

    public static void main(String[] args) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)::([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!main.find()) throw new IllegalStateException("fabric.mod.json names no main entrypoint");
            Class.forName(main.group(1)).getMethod(main.group(2)).invoke(null);
        }
        EchoGrave mod = EchoGraveFabric.MOD;
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                handle(mod, line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("cannot read '" + line.trim() + "': " + e);
            }
        }
    }

    private static void handle(EchoGrave mod, String[] w) {
        switch (w[0]) {
            case "death" -> {
                Position pos = position(w, 4);
                GraveRecord grave = mod.recordDeath(w[1], w[2], w[3], pos, Integer.parseInt(w[8]), Arrays.asList(w).subList(9, w.length));
                String block = null;
                for (GravePlacement.BlockOffset o : GravePlacement.candidateOffsets()) {
                    String candidate = pos.dimension() + " " + ((int) Math.floor(pos.x()) + o.x()) + " " + ((int) Math.floor(pos.y()) + o.y()) + " " + ((int) Math.floor(pos.z()) + o.z());
                    // A spot counts as free only if this run has not already put a grave there.
                    // The world's blocks are never checked, and spots are never freed.
                    if (placedBlocks.add(candidate)) { block = candidate; break; }
                }
                System.out.println("grave " + grave.id() + " at " + (block == null ? "no free block" : block) + " items " + grave.itemIds() + " xp " + grave.xpAmount());
            }
            case "compass" -> System.out.println(mod.compassText(w[1], position(w, 2)));
            case "trust" -> {
                UUID id = UUID.fromString(w[1]);
                mod.graves().trust(id, w[2]);
                System.out.println(mod.graves().get(id).isPresent() ? "trusted " + w[2] + " on " + id : "no grave " + id);
            }
            case "open" -> {
                UUID id = UUID.fromString(w[1]);
                System.out.println(mod.graves().get(id).map(g -> g.canOpen(w[2], clock) ? "opened " + id + " items " + g.itemIds() + " xp " + g.xpAmount() : "grave " + id + " is locked").orElse("no grave " + id));
            }
            case "back" -> {
                boolean bypass = w.length > 2 && w[2].equals("bypass");
                if (!mod.backTeleportState().canUseBack(w[1], clock, Duration.ofSeconds(mod.config().backCooldownSeconds()), bypass)) {
                    System.out.println("back is cooling down");
                } else {
                    System.out.println(mod.backTeleportState().lastDeath(w[1]).map(p -> {
                        mod.backTeleportState().markBackUsed(w[1], clock);
                        return "teleport to " + p.dimension() + " " + p.x() + " " + p.y() + " " + p.z();
                    }).orElse("no death to go back to"));
                }
            }
            case "wait" -> {
                clock = clock.plusSeconds(Long.parseLong(w[1]));
                System.out.println("clock " + clock);
            }
            case "graves" -> {
                List<GraveRecord> active = mod.graves().active(clock);
                if (active.isEmpty()) System.out.println("no active graves");
                for (GraveRecord g : active) System.out.println(g.id() + " owner " + g.ownerName() + (g.isWarning(clock) ? " warning" : ""));
            }
            default -> throw new IllegalArgumentException("unknown event " + w[0]);
        }
    }

    private static Position position(String[] w, int at) {
        return new Position(w[at], Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]), Double.parseDouble(w[at + 3]));
    }
}
