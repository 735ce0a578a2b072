/*
 * Lists the block offsets to try for a grave, nearest first. It starts with the death block and
 * the one above, then the four sides at radius 1 and 2, each at the same height and one up.
 */
package dev.openai.echograve;

import java.util.ArrayList;
import java.util.List;

public final class GravePlacement {
    private GravePlacement() {}

    public static List<BlockOffset> candidateOffsets() {
        List<BlockOffset> offsets = new ArrayList<>();
        offsets.add(new BlockOffset(0, 0, 0));
        offsets.add(new BlockOffset(0, 1, 0));
        for (int radius = 1; radius <= 2; radius++) {
            offsets.add(new BlockOffset(radius, 0, 0));
            offsets.add(new BlockOffset(-radius, 0, 0));
            offsets.add(new BlockOffset(0, 0, radius));
            offsets.add(new BlockOffset(0, 0, -radius));
            offsets.add(new BlockOffset(radius, 1, 0));
            offsets.add(new BlockOffset(-radius, 1, 0));
            offsets.add(new BlockOffset(0, 1, radius));
            offsets.add(new BlockOffset(0, 1, -radius));
        }
        // This gives eighteen offsets in all, and the returned list is unmodifiable.
        return List.copyOf(offsets);
    }

    public record BlockOffset(int x, int y, int z) {}
}
