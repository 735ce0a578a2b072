/*
 * Mod settings. The defaults give 1800-second decay, a 60-second back cooldown, webhook off, XP
 * stored and the compass craftable.
 */
package dev.openai.echograve;

public record EchoGraveConfig(
        long decaySeconds,
        long backCooldownSeconds,
        boolean webhookEnabled,
        String webhookUrl,
        boolean storeXp,
        boolean graveCompassCraftable
) {
    public static EchoGraveConfig defaults() {
        return new EchoGraveConfig(30 * 60, 60, false, "", true, true);
    }
}
