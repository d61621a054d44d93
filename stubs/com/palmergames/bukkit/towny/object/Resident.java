// Stand-in for Towny's Resident: a player known to Towny.
package com.palmergames.bukkit.towny.object;

import java.util.UUID;

public record Resident(String getName, UUID getUUID) {
}
