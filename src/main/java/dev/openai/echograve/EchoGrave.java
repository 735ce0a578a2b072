/*
 * Ties the grave pieces together: each recorded death becomes a GraveRecord in the shared store,
 * updates the back-teleport state, and may queue a webhook post. Compass text and nearest-grave
 * lookups read that same store, so they see a grave as soon as recordDeath returns. The config is
 * fixed at construction and is read for XP storage, decay length and webhook settings.
 */
package dev.openai.echograve;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared, loader-independent orchestration. */
public final class EchoGrave {
    public static final String MOD_ID = "echograve";

    private final EchoGraveConfig config;
    private final GraveStore graves = new GraveStore();
    private final BackTeleportState backTeleportState = new BackTeleportState();
    /**
     * One daemon thread runs webhook jobs in submission order and does not keep the JVM alive.
     */
    private final ExecutorService webhookExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EchoGrave Webhook");
        t.setDaemon(true);
        return t;
    });

    public EchoGrave(EchoGraveConfig config) { this.config = Objects.requireNonNull(config); }
    public EchoGraveConfig config() { return config; }
    public GraveStore graves() { return graves; }
    public BackTeleportState backTeleportState() { return backTeleportState; }

    public GraveRecord recordDeath(String playerId, String playerName, String deathCause, Position pos, int xpAmount, List<String> itemIds) {
        // The owner starts as the only trusted player, XP is stored as 0 when storeXp is off, and
        // the item list is copied so later changes by the caller do not reach the record.
        GraveRecord grave = new GraveRecord(UUID.randomUUID(), playerId, playerName, deathCause, pos, Instant.now(), config.storeXp() ? xpAmount : 0, List.copyOf(itemIds), Set.of(playerId), config.decaySeconds());
        graves.add(grave);
        backTeleportState.rememberDeath(playerId, pos);
        // A blank URL skips the post even when webhooks are enabled.
        if (config.webhookEnabled() && !config.webhookUrl().isBlank()) postWebhookAsync(grave);
        return grave;
    }

    public Optional<GraveRecord> nearestActiveGrave(String playerId, Position from) {
        return graves.nearestActiveFor(playerId, from);
    }

    public String compassText(String playerId, Position from) {
        return nearestActiveGrave(playerId, from)
                .filter(g -> g.position().dimension().equals(from.dimension()))
                .map(g -> {
                    double distance = from.distanceTo(g.position());
                    // Distance is rounded to whole blocks; graves in another dimension are never
                    // chosen while a same-dimension one exists, since their distance is
                    // Double.MAX_VALUE, and alone they give "No active grave".
                    return String.format(Locale.ROOT, "%s blocks %s", Math.round(distance), from.directionTo(g.position()));
                })
                .orElse("No active grave");
    }

    /**
     * The JSON is built and the request is sent on the webhook thread. The sendAsync result is not
     * awaited, so the job ends once the request is handed off, with a 5-second timeout.
     */
    private void postWebhookAsync(GraveRecord grave) {
        webhookExecutor.submit(() -> {
            try {
                String json = WebhookPayload.from(grave).toJson();
                HttpRequest request = HttpRequest.newBuilder(URI.create(config.webhookUrl())).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).timeout(Duration.ofSeconds(5)).build();
                HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());
            } catch (RuntimeException ignored) {
                // Webhook failures are ignored.
            }
        });
    }
}
