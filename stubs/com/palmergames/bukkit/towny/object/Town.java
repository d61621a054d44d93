// Stand-in for Towny's Town: a named town with a fixed UUID and its residents.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Town {
    private final UUID uuid = UUID.randomUUID();
    private final List<Resident> residents = new ArrayList<>();
    private String name;

    public Town(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Resident> getResidents() {
        return residents;
    }

    public boolean hasResident(String name) {
        return residents.stream().anyMatch(resident -> resident.getName().equalsIgnoreCase(name));
    }
}
