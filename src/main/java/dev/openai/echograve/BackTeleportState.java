/*
 * Keeps per-player back-teleport memory: the last death position, overwritten on each death, and
 * the time of the last use. Callers check canUseBack and then call markBackUsed, since the check
 * records nothing.
 */
package dev.openai.echograve;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class BackTeleportState {
    private final Map<String, Position> lastDeaths = new ConcurrentHashMap<>();
    private final Map<String, Instant> lastBackUse = new ConcurrentHashMap<>();

    public void rememberDeath(String playerId, Position position) {
        lastDeaths.put(playerId, position);
    }

    public Optional<Position> lastDeath(String playerId) {
        return Optional.ofNullable(lastDeaths.get(playerId));
    }

    /**
     * The cooldown ends inclusively, so a use at 100s with a 60s cooldown allows another at 160s;
     * a player with no recorded use is allowed.
     */
    public boolean canUseBack(String playerId, Instant now, Duration cooldown, boolean bypassPermission) {
        if (bypassPermission) return true;
        Instant previous = lastBackUse.get(playerId);
        return previous == null || !now.isBefore(previous.plus(cooldown));
    }

    public void markBackUsed(String playerId, Instant now) {
        lastBackUse.put(playerId, now);
    }
}
