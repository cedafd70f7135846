package dev.welvotra.leashall;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.PartEntity;

/**
 * Resolves Forge multipart hitboxes (such as ender dragon parts) to their parent entity.
 */
public final class ForgePartTarget {
	private ForgePartTarget() {
	}

	/**
	 * Returns the parent of a multipart hitbox, or the target itself when it is not a part or has
	 * no parent.
	 */
	public static Entity resolve(final Entity target) {
		if (target instanceof PartEntity<?> part) {
			final Entity parent = part.getParent();
			return parent != null ? parent : target;
		}
		return target;
	}
}
