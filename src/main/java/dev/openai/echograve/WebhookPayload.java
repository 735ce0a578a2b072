/*
 * Flattens a grave into the fields sent to the webhook and builds the JSON string by hand.
 */
package dev.openai.echograve;

public record WebhookPayload(String playerName, String deathCause, double x, double y, double z, String dimension, String timestamp, int xpAmount) {
    public static WebhookPayload from(GraveRecord g) {
        return new WebhookPayload(g.ownerName(), g.deathCause(), g.position().x(), g.position().y(), g.position().z(), g.position().dimension(), g.createdAt().toString(), g.xpAmount());
    }
    public String toJson() {
        // Doubles print via Double.toString, so an x of 12 appears as 12.0.
        return "{\"playerName\":\"" + esc(playerName) + "\",\"deathCause\":\"" + esc(deathCause) + "\",\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ",\"dimension\":\"" + esc(dimension) + "\",\"timestamp\":\"" + esc(timestamp) + "\",\"xpAmount\":" + xpAmount + "}";
    }
    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }
}
