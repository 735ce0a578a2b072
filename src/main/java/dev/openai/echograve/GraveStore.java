/*
 * Holds graves by id in a concurrent map. Decayed graves stay in the map and are only filtered out
 * by active and nearestActiveFor.
 */
package dev.openai.echograve;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class GraveStore {
    private final ConcurrentMap<UUID, GraveRecord> graves = new ConcurrentHashMap<>();

    public void add(GraveRecord grave) { graves.put(grave.id(), grave); }
    public Optional<GraveRecord> get(UUID id) { return Optional.ofNullable(graves.get(id)); }
    /**
     * Replacing the record atomically keeps concurrent trust calls from losing each other's
     * additions; an unknown id is ignored.
     */
    public void trust(UUID graveId, String playerId) { graves.computeIfPresent(graveId, (id, g) -> g.trust(playerId)); }
    public List<GraveRecord> active(Instant now) { return graves.values().stream().filter(g -> !g.isDecayed(now)).toList(); }
    public Optional<GraveRecord> nearestActiveFor(String playerId, Position from) {
        // Decay is checked against the current clock, not a caller-supplied time.
        Instant now = Instant.now();
        return graves.values().stream().filter(g -> !g.isDecayed(now)).filter(g -> g.ownerId().equals(playerId) || g.trustedPlayers().contains(playerId)).min(Comparator.comparingDouble(g -> from.distanceTo(g.position())));
    }
}
