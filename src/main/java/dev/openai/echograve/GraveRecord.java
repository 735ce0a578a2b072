/*
 * An immutable snapshot of one grave. Trusting a player yields a new record, which GraveStore
 * swaps in.
 */
package dev.openai.echograve;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public record GraveRecord(UUID id, String ownerId, String ownerName, String deathCause, Position position, Instant createdAt, int xpAmount, List<String> itemIds, Set<String> trustedPlayers, long decaySeconds) {
    public boolean isDecayed(Instant now) { return !now.isBefore(createdAt.plusSeconds(decaySeconds)); }
    public boolean isWarning(Instant now) {
        // The warning covers the last 10 seconds before decay. With decaySeconds 1800 it starts at
        // 1790, and with decay under 10 it starts at creation.
        long warningStart = Math.max(0, decaySeconds - 10);
        return !isDecayed(now) && !now.isBefore(createdAt.plusSeconds(warningStart));
    }
    /**
     * Once decayed, a grave opens for anyone.
     */
    public boolean canOpen(String playerId, Instant now) { return isDecayed(now) || ownerId.equals(playerId) || trustedPlayers.contains(playerId); }
    public GraveRecord trust(String playerId) { var trusted = new HashSet<>(trustedPlayers); trusted.add(playerId); return new GraveRecord(id, ownerId, ownerName, deathCause, position, createdAt, xpAmount, itemIds, Set.copyOf(trusted), decaySeconds); }
}
