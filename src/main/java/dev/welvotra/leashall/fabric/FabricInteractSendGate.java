package dev.welvotra.leashall.fabric;

import net.minecraft.world.InteractionHand;

/**
 * Suppresses sending a second interaction with the same hand, target and shift state
 * within the same game tick.
 */
public final class FabricInteractSendGate {
    /**
     * Start values that match no real send, so the first call always goes through.
     */
    private long lastSentGameTime = Long.MIN_VALUE;
    private int lastSentTargetId = Integer.MIN_VALUE;
    private InteractionHand lastSentHand;
    private boolean lastSentShift;

    /**
     * Any change in tick, target, hand or shift sends and becomes the new key. Only the last send
     * is remembered, so A, B, A in one tick sends all three.
     */
    public boolean shouldSend(long gameTime, int targetId, InteractionHand hand, boolean shiftDown) {
        if (lastSentGameTime == gameTime
            && lastSentTargetId == targetId
            && lastSentHand == hand
            && lastSentShift == shiftDown) {
            return false;
        }

        lastSentGameTime = gameTime;
        lastSentTargetId = targetId;
        lastSentHand = hand;
        lastSentShift = shiftDown;
        return true;
    }
}
