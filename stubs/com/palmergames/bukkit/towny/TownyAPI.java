// Stand-in for Towny's TownyAPI: the server's towns and residents, held in memory.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class TownyAPI {
    private static final TownyAPI INSTANCE = new TownyAPI();
    private final List<Town> towns = new ArrayList<>();
    private final List<Resident> residents = new ArrayList<>();

    public static TownyAPI getInstance() {
        return INSTANCE;
    }

    public List<Town> getTowns() {
        return towns;
    }

    public List<Resident> getResidents() {
        return residents;
    }

    public Town getTown(Player player) {
        var resident = getResident(player.getUniqueId());
        return resident == null ? null : getResidentTownOrNull(resident);
    }

    public Town getTown(UUID id) {
        return towns.stream().filter(town -> town.getUUID().equals(id)).findFirst().orElse(null);
    }

    public Resident getResident(UUID id) {
        return residents.stream().filter(resident -> resident.getUUID().equals(id)).findFirst().orElse(null);
    }

    public Town getResidentTownOrNull(Resident resident) {
        return towns.stream().filter(town -> town.getResidents().contains(resident)).findFirst().orElse(null);
    }
}
