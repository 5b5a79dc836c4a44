/*
 * Keeps a player's travel map as NBT inside the life compound. It records which of the ten fixed
 * locations are discovered, visited and linked by unlocked routes, the changing state of each
 * location, and any journey in progress. Most methods that change the map take a deep copy of the
 * map compound, edit it and write it back under ROOT, so a refused action leaves the saved map as
 * it was. A trip goes from handleAction through selectDestination, preview and startJourney, then
 * progressJourney as action points allow, then an optional travel event whose chosen effects come
 * back through applyEventEffect, and finally arrive, which leaves a pending arrival that
 * resolveArrivalMode clears. normalize creates or repairs the stored state and runs at the start
 * of several public entry points.
 */
package com.example.immortal_cultivation_mod.system;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Server-side world-map model.
 *
 * <p>The map state is stored inside the life compound under {@value #ROOT}. Travel, exploration,
 * arrival events, location quests and companion selection are handled by the methods here.</p>
 */
public final class LifeSimulationWorldMap {
    /**
     * Key under which the map compound lives in the life compound; state() reads it and every
     * writer puts its edited copy back under it.
     */
    public static final String ROOT = "WorldMap";

    /**
     * Keys inside the map compound. CurrentLocation must be non-blank, or normalize throws away
     * the whole map and rebuilds it.
     */
    public static final String CURRENT_LOCATION = "CurrentLocation";
    public static final String RESIDENCE = "Residence";
    public static final String SELECTED_DESTINATION = "SelectedDestination";
    public static final String ACTIVE_JOURNEY = "ActiveJourney";
    public static final String LOCATION_STATES = "LocationStates";
    public static final String DISCOVERED_LOCATIONS = "DiscoveredLocations";
    public static final String VISITED_LOCATIONS = "VisitedLocations";
    public static final String UNLOCKED_ROUTES = "UnlockedRoutes";
    public static final String WORLD_FLAGS = "WorldFlags";
    public static final String REGISTERED_TELEPORTS = "RegisteredTeleports";
    public static final String PENDING_ARRIVAL = "PendingArrival";

    /**
     * These two keys live in the life compound itself, not in the map. A stored CurrentEvent
     * compound makes startJourney, startMainQuest and performLocalActivity refuse.
     */
    private static final String CURRENT_EVENT = "CurrentEvent";
    private static final String INVENTORY = "Inventory";
    /**
     * Upper bound for prosperity, local reputation and local wanted; reputation also uses its
     * negative as the lower bound.
     */
    private static final int MAX_LOCAL_VALUE = 100;

    /**
     * Fixed location table. Arguments are id, region, terrain, default faction, map x and y,
     * minimum and maximum realm, spiritual density, base danger, flying-ship port, teleportation
     * and hidden. Only the two entries with hidden set to true start undiscovered, and
     * refreshUnlocks reveals them later.
     */
    private static final List<LocationDefinition> LOCATIONS = List.of(
            location("tianheng_capital", "central", "city", "tianheng_dynasty", 230, 48, 0, 12, 2, 1, true, true, false),
            location("yunhai_market", "central", "floating_city", "merchant_alliance", 178, 126, 1, 12, 3, 2, true, true, false),
            location("jingyue_lake_city", "eastern_lakes", "lake_city", "mirror_moon_palace", 42, 126, 4, 15, 3, 2, true, true, false),
            location("wangu_swamp", "southern_swamp", "swamp", "wangu_tribe", 178, 188, 4, 12, 3, 4, false, false, false),
            location("tianlu_fire_domain", "western_firelands", "volcanic", "forge_alliance", 310, 68, 4, 15, 4, 4, false, true, false),
            location("guixu_islands", "eastern_sea", "ocean", "sea_clan", 18, 68, 1, 15, 3, 4, true, false, false),
            location("futian_academy", "northern_highlands", "academy", "futian_academy", 126, 48, 0, 12, 4, 1, true, true, false),
            location("wuxiang_temple", "central", "mountain_temple", "wuxiang_temple", 310, 126, 0, 27, 3, 1, false, true, false),
            location("jiuyou_ferry", "underworld", "underworld_ferry", "jiuyou_ferrymen", 178, 211, 0, 27, 4, 5, false, false, true),
            location("duanjie_city", "world_edge", "boundary_city", "boundary_guard", 178, 8, 10, 27, 5, 5, true, true, true));

    /**
     * Undirected edges: the two endpoints, action cost, danger and trade-route flag. initialize
     * unlocks every edge whose two ends are visible, which leaves the swamp–ferry edge and both
     * edges to duanjie_city locked at the start.
     */
    private static final List<RouteDefinition> ROUTES = List.of(
            route("tianheng_capital", "futian_academy", 1, 1, true),
            route("tianheng_capital", "yunhai_market", 1, 1, true),
            route("tianheng_capital", "tianlu_fire_domain", 2, 3, true),
            route("futian_academy", "guixu_islands", 2, 3, true),
            route("guixu_islands", "jingyue_lake_city", 1, 3, true),
            route("jingyue_lake_city", "yunhai_market", 1, 2, true),
            route("yunhai_market", "wuxiang_temple", 1, 1, true),
            route("yunhai_market", "wangu_swamp", 2, 4, true),
            route("wuxiang_temple", "tianlu_fire_domain", 2, 3, false),
            route("wangu_swamp", "jiuyou_ferry", 1, 5, false),
            route("tianheng_capital", "duanjie_city", 3, 5, false),
            route("futian_academy", "duanjie_city", 2, 4, false));

    /**
     * Travel methods with speed and danger modifier. preview adds the modifier to the path danger
     * before clamping to 0..5, so walking raises danger by 1 and teleport lowers it by 4.
     */
    private static final List<TravelMethodDefinition> TRAVEL_METHODS = List.of(
            new TravelMethodDefinition("foot", 0, 1),
            new TravelMethodDefinition("caravan", 1, -1),
            new TravelMethodDefinition("beast", 1, -1),
            new TravelMethodDefinition("flying_ship", 2, -2),
            new TravelMethodDefinition("artifact_flight", 2, 0),
            new TravelMethodDefinition("teleport", 3, -4));

    /**
     * Static initializers run in textual order, so this index must stay below LOCATIONS, which
     * indexLocations reads.
     */
    private static final Map<String, LocationDefinition> LOCATION_BY_ID = indexLocations();
    private static final Map<String, QuestDefinition> QUESTS = indexQuests();

    private LifeSimulationWorldMap() {
    }

    public static List<LocationDefinition> locations() {
        return LOCATIONS;
    }

    public static List<RouteDefinition> routes() {
        return ROUTES;
    }

    public static List<TravelMethodDefinition> travelMethods() {
        return TRAVEL_METHODS;
    }

    /**
     * Returns null for an unknown id, and callers use that as their validity check.
     */
    public static LocationDefinition location(String id) {
        return LOCATION_BY_ID.get(id);
    }

    /**
     * Returns the stored map, or an empty compound that is not attached to life when ROOT is
     * missing, so writes to the result only stick if the map already existed.
     */
    public static CompoundTag state(CompoundTag life) {
        return life.m_128469_(ROOT);
    }

    /**
     * For a location with no stored state, the result is a detached empty compound, and changes
     * are lost unless the caller puts it back.
     */
    public static CompoundTag locationState(CompoundTag map, String locationId) {
        return map.m_128469_(LOCATION_STATES).m_128469_(locationId);
    }

    /**
     * A missing list reads as empty, so every location counts as undiscovered until initialize or
     * normalize has run.
     */
    public static boolean discovered(CompoundTag map, String locationId) {
        return contains(map.m_128437_(DISCOVERED_LOCATIONS, 8), locationId);
    }

    public static boolean visited(CompoundTag map, String locationId) {
        return contains(map.m_128437_(VISITED_LOCATIONS, 8), locationId);
    }

    /**
     * Matches on the canonical route id built by route(), so endpoint order does not matter.
     */
    public static boolean routeUnlocked(CompoundTag map, RouteDefinition route) {
        return contains(map.m_128437_(UNLOCKED_ROUTES, 8), route.id());
    }

    /**
     * A journey counts as active only while ACTIVE_JOURNEY holds a compound; arrive removes it.
     */
    public static boolean hasActiveJourney(CompoundTag life) {
        return state(life).m_128425_(ACTIVE_JOURNEY, 10);
    }

    public static boolean hasPendingArrival(CompoundTag life) {
        // Set by arrive and cleared by a successful resolveArrivalMode or a rebuild through
        // initialize.
        return state(life).m_128471_(PENDING_ARRIVAL);
    }

    /**
     * Used to refuse local activities and mount purchases while travelling or while an arrival
     * choice is still open.
     */
    public static boolean blocksActivities(CompoundTag life) {
        return hasActiveJourney(life) || hasPendingArrival(life);
    }

    /** Only a pending arrival choice blocks the year from advancing; an active journey does not. */
    public static boolean blocksYearAdvance(CompoundTag life) {
        return hasPendingArrival(life);
    }

    /**
     * Builds a fresh map from the life's Birthplace and replaces any existing map. Travel qi
     * starts full, every visible location is discovered, only the starting place is visited, and
     * the start is registered as a teleport point when its definition allows teleportation. Each
     * location gets the defaults from initialLocationState.
     */
    public static void initialize(CompoundTag life) {
        CompoundTag map = new CompoundTag();
        String start = startLocation(life.m_128461_("Birthplace"));
        map.m_128359_(CURRENT_LOCATION, start);
        map.m_128359_(RESIDENCE, start);
        map.m_128359_(SELECTED_DESTINATION, start);
        map.m_128405_("TravelQi", maximumTravelQi(life));
        map.m_128379_("HasMount", false);
        map.m_128379_(PENDING_ARRIVAL, false);

        ListTag discovered = new ListTag();
        ListTag visited = new ListTag();
        ListTag routes = new ListTag();
        ListTag flags = new ListTag();
        ListTag teleports = new ListTag();
        for (LocationDefinition definition : LOCATIONS) {
            if (!definition.hidden()) discovered.add(StringTag.m_129297_(definition.id()));
        }
        visited.add(StringTag.m_129297_(start));
        LocationDefinition startDefinition = location(start);
        if (startDefinition != null && startDefinition.teleportation()) {
            teleports.add(StringTag.m_129297_(start));
        }
        // Unlocks only edges between two visible locations; edges to hidden places wait for
        // discoverNeighbors or refreshUnlocks.
        for (RouteDefinition route : ROUTES) {
            LocationDefinition first = location(route.first());
            LocationDefinition second = location(route.second());
            if (first != null && second != null && !first.hidden() && !second.hidden()) {
                routes.add(StringTag.m_129297_(route.id()));
            }
        }
        map.m_128365_(DISCOVERED_LOCATIONS, discovered);
        map.m_128365_(VISITED_LOCATIONS, visited);
        map.m_128365_(UNLOCKED_ROUTES, routes);
        map.m_128365_(WORLD_FLAGS, flags);
        map.m_128365_(REGISTERED_TELEPORTS, teleports);

        CompoundTag states = new CompoundTag();
        for (LocationDefinition definition : LOCATIONS) {
            states.m_128365_(definition.id(), initialLocationState(definition));
        }
        map.m_128365_(LOCATION_STATES, states);
        life.m_128365_(ROOT, map);
    }

    /**
     * Repairs an existing map instead of rebuilding it. Missing lists and location states are
     * added, and existing states get missing keys from normalizeLocationState. A blank residence
     * or destination falls back to the current location. Travel qi is clamped into
     * 0..maximumTravelQi. A missing root or a blank current location triggers a full initialize
     * instead, which discards any partial map.
     */
    public static void normalize(CompoundTag life) {
        if (!life.m_128425_(ROOT, 10) || state(life).m_128461_(CURRENT_LOCATION).isBlank()) {
            initialize(life);
            return;
        }
        CompoundTag map = state(life).m_6426_();
        putListIfMissing(map, DISCOVERED_LOCATIONS);
        putListIfMissing(map, VISITED_LOCATIONS);
        putListIfMissing(map, UNLOCKED_ROUTES);
        putListIfMissing(map, WORLD_FLAGS);
        putListIfMissing(map, REGISTERED_TELEPORTS);
        if (!map.m_128425_(LOCATION_STATES, 10)) map.m_128365_(LOCATION_STATES, new CompoundTag());
        // Taken from the copy, so the fixes below land in the compound that is written back at the
        // end.
        CompoundTag states = map.m_128469_(LOCATION_STATES);
        for (LocationDefinition definition : LOCATIONS) {
            if (!states.m_128425_(definition.id(), 10)) {
                states.m_128365_(definition.id(), initialLocationState(definition));
            } else {
                normalizeLocationState(states.m_128469_(definition.id()), definition);
            }
        }
        map.m_128365_(LOCATION_STATES, states);
        if (map.m_128461_(RESIDENCE).isBlank()) map.m_128359_(RESIDENCE, map.m_128461_(CURRENT_LOCATION));
        if (map.m_128461_(SELECTED_DESTINATION).isBlank()) {
            map.m_128359_(SELECTED_DESTINATION, map.m_128461_(CURRENT_LOCATION));
        }
        int maximumQi = maximumTravelQi(life);
        // A missing TravelQi refills to the maximum, and an existing value is clamped; 4000 at
        // realm 4 (maximum 3500) becomes 3500.
        if (!map.m_128425_("TravelQi", 3)) map.m_128405_("TravelQi", maximumQi);
        else map.m_128405_("TravelQi", Mth.m_14045_(map.m_128451_("TravelQi"), 0, maximumQi));
        // Run on every normalize so that changes to realm, health or flags made elsewhere can
        // reveal hidden locations.
        refreshUnlocks(life, map);
        life.m_128365_(ROOT, map);
    }

    /** Refills travel qi, moves the market and may roll a dynamic location event. */
    public static void advanceYear(CompoundTag life, RandomSource random) {
        // Normalize first so the copy taken next has every list and location state that
        // updateMovingMarket and applyDynamicEvent read.
        normalize(life);
        CompoundTag map = state(life).m_6426_();
        map.m_128405_("TravelQi", maximumTravelQi(life));
        updateMovingMarket(map, random);
        // A 32% chance each year to reroll the condition of one discovered location.
        if (random.m_188501_() < 0.32F) applyDynamicEvent(life, map, random);
        refreshUnlocks(life, map);
        life.m_128365_(ROOT, map);
    }

    /** Spends available action points on the remaining segments of an active journey. */
    public static boolean progressJourney(CompoundTag life) {
        // Returns false only when no journey exists. Otherwise it spends min(remaining, available)
        // action points and always writes back. Three remaining segments with two points leaves
        // one segment and zero points. With zero points nothing is spent, the journey continues
        // and the method still returns true.
        CompoundTag map = state(life).m_6426_();
        if (!map.m_128425_(ACTIVE_JOURNEY, 10)) return false;
        CompoundTag journey = map.m_128469_(ACTIVE_JOURNEY).m_6426_();
        int remaining = Math.max(0, journey.m_128451_("RemainingSegments"));
        int available = Math.max(0, life.m_128451_("AnnualActionPoints"));
        int spent = Math.min(remaining, available);
        remaining -= spent;
        life.m_128405_("AnnualActionPoints", available - spent);
        journey.m_128405_("RemainingSegments", remaining);
        map.m_128365_(ACTIVE_JOURNEY, journey);
        // Written back before resolveJourneyArrival, which reads the map from life again.
        life.m_128365_(ROOT, map);
        if (remaining > 0) {
            LifeSimulationSystem.addLog(life, "life.immortal_cultivation_mod.map.log.journey_continues");
            return true;
        }
        resolveJourneyArrival(life);
        return true;
    }

    /**
     * Normalizes before dispatching, so every action sees a complete map. A prefixed action
     * carries its argument after the colon; "travel:caravan" starts a caravan journey to the
     * destination already chosen with "select:". A blank, null or unrecognised action returns
     * false.
     */
    public static boolean handleAction(ServerPlayer player, CompoundTag life, String action, RandomSource random) {
        normalize(life);
        if (action == null || action.isBlank()) return false;
        if (action.startsWith("select:")) return selectDestination(life, action.substring("select:".length()));
        if (action.startsWith("travel:")) {
            return startJourney(player, life, action.substring("travel:".length()), random);
        }
        if (action.startsWith("arrival:")) {
            return resolveArrivalMode(life, action.substring("arrival:".length()), random);
        }
        if (action.equals("quest")) return startMainQuest(player, life);
        if (action.equals("local_activity")) return performLocalActivity(life, random);
        if (action.equals("buy_mount")) return buyMount(life);
        if (action.equals("register_teleport")) return registerTeleport(life);
        if (action.equals("companion_next")) return cycleCompanion(life);
        return false;
    }

    /** Applies a {@code worldmap:} effect; returns false for effects without that prefix. */
    public static boolean applyEventEffect(CompoundTag life, String effect) {
        // The payload is colon-separated: kind, location id, then a value, as in
        // "worldmap:wanted:destination:6". Unknown kinds and payloads that are too short are
        // ignored but still return true, so the caller counts the effect as handled.
        if (effect == null || !effect.startsWith("worldmap:")) return false;
        String payload = effect.substring("worldmap:".length());
        if (payload.equals("arrive")) {
            arrive(life);
            return true;
        }
        if (payload.equals("delay")) {
            delayJourney(life);
            return true;
        }
        String[] parts = payload.split(":");
        if (parts.length == 0) return true;
        switch (parts[0]) {
            case "discover" -> {
                if (parts.length >= 2) discoverLocation(state(life), parts[1]);
            }
            // condition, faction and teleport use parts[1] as given; only the numeric kinds below
            // turn the alias "destination" into the journey's target.
            case "condition" -> {
                if (parts.length >= 3) mutableLocationState(life, parts[1]).m_128359_("Condition", parts[2]);
            }
            case "faction" -> {
                if (parts.length >= 3) mutableLocationState(life, parts[1]).m_128359_("ControllingFaction", parts[2]);
            }
            // Danger is clamped to 0..5, the same range preview uses for travel danger.
            case "danger" -> adjustLocationValue(life, parts, "Danger", 0, 5);
            case "prosperity" -> adjustLocationValue(life, parts, "Prosperity", 0, MAX_LOCAL_VALUE);
            case "reputation" -> adjustLocationValue(life, parts, "LocalReputation", -MAX_LOCAL_VALUE, MAX_LOCAL_VALUE);
            case "wanted" -> adjustLocationValue(life, parts, "LocalWanted", 0, MAX_LOCAL_VALUE);
            case "teleport" -> {
                if (parts.length >= 3) {
                    mutableLocationState(life, parts[1]).m_128379_("TeleportationActive", Boolean.parseBoolean(parts[2]));
                }
            }
            case "flag" -> {
                if (parts.length >= 2) addUnique(state(life).m_128437_(WORLD_FLAGS, 8), parts[1]);
            }
            // Marks a location's main quest as finished; completeQuest ignores ending ids that the
            // location's quest does not define.
            case "quest_end" -> {
                if (parts.length >= 3) completeQuest(life, parts[1], parts[2]);
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Returns the unreachable preview when an id is unknown, the destination is the current
     * location, the destination is undiscovered, or no path exists over unlocked routes to
     * discovered places. Example with default state and no companion: capital to wuxiang_temple by
     * caravan goes through yunhai_market for cost 2 and path danger 1. That gives action cost 1,
     * danger 1 + 1/2 + 0 − 1 = 0 and a wealth cost of 160.
     */
    public static TravelPreview preview(CompoundTag life, String destinationId, String methodId) {
        normalize(life);
        CompoundTag map = state(life);
        LocationDefinition origin = location(map.m_128461_(CURRENT_LOCATION));
        LocationDefinition destination = location(destinationId);
        TravelMethodDefinition method = travelMethod(methodId);
        if (origin == null || destination == null || method == null || origin.id().equals(destination.id())
                || !discovered(map, destination.id())) {
            return TravelPreview.unavailable();
        }
        PathResult path = shortestPath(map, origin.id(), destination.id());
        if (!path.reachable()) return TravelPreview.unavailable();
        // The path cost is clamped to 1..3, so no journey costs more than 3 action points and no
        // fee exceeds three times its unit rate.
        int baseCost = Math.min(3, Math.max(1, path.cost()));
        int actionCost = switch (method.id()) {
            case "caravan", "beast" -> Math.max(1, baseCost - 1);
            case "flying_ship", "artifact_flight" -> 1;
            case "teleport" -> 0;
            default -> baseCost;
        };
        CompoundTag destinationState = locationState(map, destination.id());
        int localWanted = destinationState.m_128451_("LocalWanted");
        // Any selected companion lowers the danger by one.
        int companionSafety = selectedCompanion(life).isBlank() ? 0 : 1;
        // Integer division: destination danger 4 adds 2, danger 1 adds nothing, and each full 25
        // of local wanted adds 1.
        int danger = Mth.m_14045_(path.danger() + destinationState.m_128451_("Danger") / 2
                + localWanted / 25 + method.dangerModifier() - companionSafety, 0, 5);
        long wealthCost = switch (method.id()) {
            case "caravan" -> 80L * baseCost;
            case "beast" -> 25L * baseCost;
            default -> 0L;
        };
        int spiritCost = switch (method.id()) {
            case "flying_ship" -> 10 * baseCost;
            case "teleport" -> 50 * baseCost;
            default -> 0;
        };
        int qiCost = "artifact_flight".equals(method.id()) ? 150 * baseCost : 0;
        // reachable is already true at this point even when available turns out false, so a caller
        // can still show the costs of a method that cannot be used yet.
        boolean available = methodAvailable(life, map, origin, destination, method, path)
                && life.m_128454_("Wealth") >= wealthCost
                && spiritStoneValue(life) >= spiritCost
                && map.m_128451_("TravelQi") >= qiCost;
        return new TravelPreview(true, available, baseCost, actionCost, danger, wealthCost, spiritCost,
                qiCost, path.tradeRoute());
    }

    /**
     * Converts the current location's spiritual density, clamped to 0..4, into a percentage;
     * wuxiang_temple's starting density of 3 gives 135.
     */
    public static int localCultivationPercent(CompoundTag life) {
        normalize(life);
        CompoundTag map = state(life);
        CompoundTag local = locationState(map, map.m_128461_(CURRENT_LOCATION));
        int density = Mth.m_14045_(local.m_128451_("SpiritualDensity"), 0, 4);
        return switch (density) {
            case 0 -> 75;
            case 1 -> 100;
            case 2 -> 115;
            case 3 -> 135;
            default -> 165;
        };
    }

    /**
     * Reads the map without normalizing, so a missing map or a companion never chosen both give an
     * empty string.
     */
    public static String selectedCompanion(CompoundTag life) {
        CompoundTag map = state(life);
        return map.m_128461_("SelectedCompanion");
    }

    /**
     * Only known, discovered locations can be chosen; the choice stays until another selection or
     * an arrival replaces it.
     */
    private static boolean selectDestination(CompoundTag life, String destinationId) {
        LocationDefinition destination = location(destinationId);
        CompoundTag map = state(life).m_6426_();
        if (destination == null || !discovered(map, destinationId)) return false;
        map.m_128359_(SELECTED_DESTINATION, destinationId);
        life.m_128365_(ROOT, map);
        return true;
    }

    /**
     * Refuses while an event, a journey or a pending arrival is open. All costs come from preview,
     * so the two methods must agree. Wealth, spirit stones and travel qi are deducted, and a
     * travel event is rolled once here. Action points are spent up to the cost, and any shortfall
     * is stored as RemainingSegments for progressJourney.
     */
    private static boolean startJourney(ServerPlayer player, CompoundTag life, String methodId, RandomSource random) {
        if (life.m_128425_(CURRENT_EVENT, 10) || hasActiveJourney(life)
                || hasPendingArrival(life)) return false;
        CompoundTag map = state(life).m_6426_();
        String destination = map.m_128461_(SELECTED_DESTINATION);
        // preview normalizes and writes ROOT again, so the copy taken above may already be out of
        // date.
        TravelPreview preview = preview(life, destination, methodId);
        if (!preview.available()) return false;

        if (preview.wealthCost() > 0) {
            life.m_128356_("Wealth", life.m_128454_("Wealth") - preview.wealthCost());
        }
        if (preview.spiritStoneCost() > 0 && !consumeSpiritStoneValue(life, preview.spiritStoneCost())) {
            return false;
        }
        // Read again after preview and the stone payment, so the journey is added to the map that
        // preview's normalize wrote rather than to the earlier copy.
        map = state(life).m_6426_();
        if (preview.qiCost() > 0) {
            map.m_128405_("TravelQi", map.m_128451_("TravelQi") - preview.qiCost());
        }
        CompoundTag journey = new CompoundTag();
        journey.m_128359_("Origin", map.m_128461_(CURRENT_LOCATION));
        journey.m_128359_("Destination", destination);
        journey.m_128359_("TravelMethod", methodId);
        journey.m_128405_("ActionPointCost", preview.actionPointCost());
        journey.m_128405_("DangerLevel", preview.danger());
        journey.m_128359_("Companion", selectedCompanion(life));
        journey.m_128379_("Interrupted", false);
        journey.m_128379_("EventResolved", false);
        // The event is rolled at departure but only shown once the journey reaches its last
        // segment.
        String eventId = chooseJourneyEvent(life, preview, methodId, random);
        journey.m_128359_("GeneratedEvent", eventId);
        int availablePoints = Math.max(0, life.m_128451_("AnnualActionPoints"));
        int spent = Math.min(availablePoints, preview.actionPointCost());
        // Cost 3 with 1 point left spends 1 and leaves 2 segments. Teleport costs 0, so it leaves
        // 0 and arrives within this same call.
        int remaining = preview.actionPointCost() - spent;
        life.m_128405_("AnnualActionPoints", availablePoints - spent);
        journey.m_128405_("RemainingSegments", remaining);
        map.m_128365_(ACTIVE_JOURNEY, journey);
        life.m_128365_(ROOT, map);
        // Logged before arrival, so the key still uses the origin stored as CURRENT_LOCATION.
        LifeSimulationSystem.addLog(life,
                "life.immortal_cultivation_mod.map.log.depart." + map.m_128461_(CURRENT_LOCATION)
                        + "." + destination);
        if (remaining > 0) {
            LifeSimulationSystem.addLog(life, "life.immortal_cultivation_mod.map.log.journey_continues");
            return true;
        }
        resolveJourneyArrival(life);
        return true;
    }

    /**
     * Shows the rolled travel event when there is one and it has not been resolved; otherwise the
     * player arrives. The journey stays active while the event is open, so the worldmap:arrive and
     * worldmap:delay effects can still find it.
     */
    private static void resolveJourneyArrival(CompoundTag life) {
        CompoundTag map = state(life).m_6426_();
        CompoundTag journey = map.m_128469_(ACTIVE_JOURNEY).m_6426_();
        if (!journey.m_128471_("EventResolved") && !journey.m_128461_("GeneratedEvent").isBlank()) {
            life.m_128365_(ROOT, map);
            presentJourneyEvent(life, journey.m_128461_("GeneratedEvent"));
            return;
        }
        arrive(life);
    }

    /**
     * Writes a CurrentEvent with four choices, each carrying effect strings; the worldmap: ones
     * use the format applyEventEffect handles. Every choice ends in either worldmap:arrive or
     * worldmap:delay. Any event id outside the listed cases, spatial_malfunction included, falls
     * to the default branch, which builds its keys under spatial_malfunction.
     */
    private static void presentJourneyEvent(CompoundTag life, String eventId) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "travel:" + eventId);
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.map.travel_event." + eventId + ".event");
        event.m_128379_("TravelEvent", true);
        ListTag choices = new ListTag();
        switch (eventId) {
            case "collapsed_road" -> {
                // The destination alias here is resolved through ACTIVE_JOURNEY. It comes before
                // worldmap:arrive in the list because arrive removes the journey.
                choices.add(eventChoice(eventId, "help", List.of("health-4", "reputation+4",
                        "worldmap:reputation:destination:4", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "search", List.of("comprehension+3", "wealth+80", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "continue", List.of("worldmap:arrive")));
                choices.add(eventChoice(eventId, "seize", List.of("morality-8", "wealth+150",
                        "worldmap:wanted:destination:6", "worldmap:arrive")));
            }
            case "bandit_ambush" -> {
                choices.add(eventChoice(eventId, "fight", List.of("health-7", "combat+5", "wealth+120",
                        "worldmap:arrive")));
                choices.add(eventChoice(eventId, "pay", List.of("wealth-100", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "flee", List.of("health-2", "mentality-2", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "negotiate", List.of("charisma+4", "reputation+2", "worldmap:arrive")));
            }
            case "spirit_storm" -> {
                choices.add(eventChoice(eventId, "shelter", List.of("worldmap:delay")));
                choices.add(eventChoice(eventId, "cross", List.of("health-8", "combat+3", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "study", List.of("comprehension+5", "mentality-4", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "harvest", List.of("health-4", "cultivation+900", "worldmap:arrive")));
            }
            case "illegal_cargo" -> {
                choices.add(eventChoice(eventId, "report", List.of("morality+5", "reputation+5", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "ignore", List.of("worldmap:arrive")));
                choices.add(eventChoice(eventId, "join", List.of("morality-5", "wealth+240", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "confiscate", List.of("combat+3", "wealth+160",
                        "worldmap:wanted:destination:4", "worldmap:arrive")));
            }
            case "flying_beast" -> {
                choices.add(eventChoice(eventId, "repel", List.of("health-6", "combat+5", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "evade", List.of("mentality-2", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "tame", List.of("health-5", "charisma+4",
                        "worldmap:flag:spirit_mount", "worldmap:arrive")));
                choices.add(eventChoice(eventId, "follow", List.of("comprehension+3", "worldmap:discover:guixu_islands", "worldmap:arrive")));
            }
            default -> {
                choices.add(eventChoice("spatial_malfunction", "stabilize", List.of("comprehension+3", "worldmap:arrive")));
                choices.add(eventChoice("spatial_malfunction", "endure", List.of("health-5", "worldmap:arrive")));
                choices.add(eventChoice("spatial_malfunction", "abort", List.of("worldmap:delay")));
                choices.add(eventChoice("spatial_malfunction", "observe", List.of("mentality-3", "cultivation+600", "worldmap:arrive")));
            }
        }
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    /**
     * Builds both text keys from one root; collapsed_road with help gives keys ending in
     * collapsed_road.help.choice and collapsed_road.help.result.
     */
    private static CompoundTag eventChoice(String eventId, String choiceId, List<String> effects) {
        CompoundTag choice = new CompoundTag();
        String root = "life.immortal_cultivation_mod.map.travel_event." + eventId + "." + choiceId;
        choice.m_128359_("Id", choiceId);
        choice.m_128359_("TextKey", root + ".choice");
        choice.m_128359_("ResultKey", root + ".result");
        choice.m_128365_("Effects", strings(effects));
        return choice;
    }

    /**
     * Finishes the active journey. It moves the player and marks the arrival as pending, which
     * holds blocksYearAdvance until resolveArrivalMode. It records the visit, reveals neighbours
     * and re-runs refreshUnlocks, since the visited count may now reach its thresholds. An unknown
     * destination drops the journey without moving. With no journey it does nothing, so a repeated
     * arrive effect is ignored.
     */
    private static void arrive(CompoundTag life) {
        CompoundTag map = state(life).m_6426_();
        if (!map.m_128425_(ACTIVE_JOURNEY, 10)) return;
        CompoundTag journey = map.m_128469_(ACTIVE_JOURNEY);
        String destination = journey.m_128461_("Destination");
        if (location(destination) == null) {
            map.m_128473_(ACTIVE_JOURNEY);
            life.m_128365_(ROOT, map);
            return;
        }
        map.m_128359_(CURRENT_LOCATION, destination);
        map.m_128359_(SELECTED_DESTINATION, destination);
        map.m_128379_(PENDING_ARRIVAL, true);
        map.m_128473_(ACTIVE_JOURNEY);
        discoverLocation(map, destination);
        addUnique(map.m_128437_(VISITED_LOCATIONS, 8), destination);
        discoverNeighbors(map, destination);
        refreshUnlocks(life, map);
        life.m_128365_(ROOT, map);
        LifeSimulationSystem.addLog(life, "life.immortal_cultivation_mod.map.log.arrive." + destination);
    }

    /**
     * Marks the event resolved and leaves exactly one segment, so the next progressJourney spends
     * one point and then arrives without showing the event again.
     */
    private static void delayJourney(CompoundTag life) {
        CompoundTag map = state(life).m_6426_();
        if (!map.m_128425_(ACTIVE_JOURNEY, 10)) return;
        CompoundTag journey = map.m_128469_(ACTIVE_JOURNEY).m_6426_();
        journey.m_128379_("EventResolved", true);
        journey.m_128379_("Interrupted", true);
        journey.m_128405_("RemainingSegments", 1);
        map.m_128365_(ACTIVE_JOURNEY, journey);
        life.m_128365_(ROOT, map);
    }

    /**
     * Each mode clears PENDING_ARRIVAL only when its requirements are met. A refused or unknown
     * mode returns false and leaves the arrival pending for another choice.
     */
    private static boolean resolveArrivalMode(CompoundTag life, String mode, RandomSource random) {
        CompoundTag map = state(life).m_6426_();
        if (!map.m_128471_(PENDING_ARRIVAL)) return false;
        String current = map.m_128461_(CURRENT_LOCATION);
        CompoundTag local = map.m_128469_(LOCATION_STATES).m_128469_(current);
        switch (mode) {
            case "stay" -> {
                map.m_128379_(PENDING_ARRIVAL, false);
                map.m_128359_("StayMode", "temporary");
            }
            case "settle" -> {
                // Costs 100 plus 25 for every relationship entry, living or dead; four entries
                // cost 200.
                long relocationCost = 100L + life.m_128437_("Relationships", 10).size() * 25L;
                if (life.m_128454_("Wealth") < relocationCost) return false;
                life.m_128356_("Wealth", life.m_128454_("Wealth") - relocationCost);
                map.m_128379_(PENDING_ARRIVAL, false);
                map.m_128359_(RESIDENCE, current);
                map.m_128359_("StayMode", "resident");
                adjustRelationshipsForRelocation(life, random);
                LifeSimulationSystem.addLog(life,
                        "life.immortal_cultivation_mod.map.log.settle." + current);
            }
            case "cave" -> {
                // A cave abode needs realm 7 or higher, 5000 wealth and local reputation of at
                // least 20 at the current location.
                if (life.m_128451_("Realm") < 7
                        || life.m_128454_("Wealth") < 5000L
                        || local.m_128451_("LocalReputation") < 20) {
                    return false;
                }
                life.m_128356_("Wealth", life.m_128454_("Wealth") - 5000L);
                local.m_128379_("OwnedProperty", true);
                local.m_128359_("PropertyType", "cave_abode");
                local.m_128405_("Prosperity", Math.min(MAX_LOCAL_VALUE, local.m_128451_("Prosperity") + 5));
                // local came from the copied map, but it is put back explicitly in case the
                // location had no stored state and a detached compound was returned.
                map.m_128469_(LOCATION_STATES).m_128365_(current, local);
                map.m_128379_(PENDING_ARRIVAL, false);
                map.m_128359_(RESIDENCE, current);
                map.m_128359_("StayMode", "cave_abode");
                LifeSimulationSystem.addLog(life,
                        "life.immortal_cultivation_mod.map.log.cave." + current);
            }
            default -> {
                return false;
            }
        }
        life.m_128365_(ROOT, map);
        return true;
    }

    /**
     * Opens the current location's quest through LifeSimulationQuests under the id
     * immortal_cultivation_mod:location_<location>. It resumes the saved CurrentNode, or the
     * quest's start node when nothing is saved. It fails when something else is open, the location
     * has no quest entry, the quest is already completed, or no quest definition is found.
     */
    private static boolean startMainQuest(ServerPlayer player, CompoundTag life) {
        if (life.m_128425_(CURRENT_EVENT, 10) || hasActiveJourney(life)
                || hasPendingArrival(life)) return false;
        CompoundTag map = state(life);
        String current = map.m_128461_(CURRENT_LOCATION);
        QuestDefinition locationQuest = QUESTS.get(current);
        if (locationQuest == null) return false;
        CompoundTag local = mutableLocationState(life, current);
        if (local.m_128471_("MainQuestCompleted")) return false;
        String questId = "immortal_cultivation_mod:location_" + current;
        LifeSimulationQuests.Definition quest = LifeSimulationQuests.find(player.f_8924_.m_177941_(), questId);
        if (quest == null) return false;
        CompoundTag saved = life.m_128469_("QuestProgress").m_128469_(questId);
        String node = saved.m_128461_("CurrentNode");
        if (node.isBlank()) node = quest.startNode();
        // The stage is one more than the length of the saved path, and at least 1; a saved path of
        // two nodes gives stage 3.
        local.m_128405_("MainQuestStage", Math.max(1, saved.m_128437_("Path", 8).size() + 1));
        return LifeSimulationSystem.openQuestNode(life, quest, node);
    }

    /**
     * The double negative means only ending ids defined for that location are accepted. Completion
     * fixes the stage at 4 and adds 12 local reputation, clamped to ±100. The ending's own effects
     * are not applied here.
     */
    private static void completeQuest(CompoundTag life, String locationId, String endingId) {
        QuestDefinition quest = QUESTS.get(locationId);
        if (quest != null && !quest.endings().stream()
                .noneMatch(ending -> ending.id().equals(endingId))) {
            CompoundTag local = mutableLocationState(life, locationId);
            local.m_128379_("MainQuestCompleted", true);
            local.m_128359_("MainQuestEnding", endingId);
            local.m_128405_("MainQuestStage", 4);
            local.m_128405_("LocalReputation", Mth.m_14045_(local.m_128451_("LocalReputation") + 12, -MAX_LOCAL_VALUE, MAX_LOCAL_VALUE));
        }
    }

    /**
     * Applies the location's fixed rewards through LifeSimulationSystem, then spends one action
     * point and adds 2 local reputation. A location id outside the switch returns false before any
     * point is spent.
     */
    private static boolean performLocalActivity(CompoundTag life, RandomSource random) {
        if (life.m_128425_(CURRENT_EVENT, 10) || blocksActivities(life)
                || life.m_128451_("AnnualActionPoints") <= 0) return false;
        CompoundTag map = state(life);
        String current = map.m_128461_(CURRENT_LOCATION);
        switch (current) {
            case "tianheng_capital" -> {
                life.m_128356_("Wealth", life.m_128454_("Wealth") + random.m_216339_(90, 181));
                LifeSimulationSystem.applyEffect(life, "reputation+3");
            }
            case "yunhai_market" -> {
                life.m_128356_("Wealth", life.m_128454_("Wealth") + random.m_216339_(130, 251));
                LifeSimulationSystem.applyEffect(life, "comprehension+2");
            }
            case "jingyue_lake_city" -> {
                LifeSimulationSystem.applyEffect(life, "comprehension+4");
                LifeSimulationSystem.applyEffect(life, "mentality+3");
            }
            case "wangu_swamp" -> {
                LifeSimulationSystem.applyEffect(life, "medical+5");
                LifeSimulationSystem.applyEffect(life, "health-2");
            }
            case "tianlu_fire_domain" -> {
                LifeSimulationSystem.applyEffect(life, "alchemy+5");
                LifeSimulationSystem.applyEffect(life, "combat+3");
            }
            case "guixu_islands" -> {
                life.m_128356_("Wealth", life.m_128454_("Wealth") + random.m_216339_(100, 221));
                LifeSimulationSystem.applyEffect(life, "combat+3");
            }
            case "futian_academy" -> LifeSimulationSystem.applyEffect(life, "comprehension+6");
            case "wuxiang_temple" -> {
                LifeSimulationSystem.applyEffect(life, "mentality+6");
                LifeSimulationSystem.applyEffect(life, "medical+2");
            }
            case "jiuyou_ferry" -> {
                LifeSimulationSystem.applyEffect(life, "mentality-3");
                LifeSimulationSystem.applyEffect(life, "lifespan+2");
            }
            case "duanjie_city" -> {
                LifeSimulationSystem.applyEffect(life, "comprehension+5");
                LifeSimulationSystem.applyEffect(life, "combat+5");
            }
            default -> {
                return false;
            }
        }
        // The guard above ensures at least one point is left, so this never goes below zero.
        life.m_128405_("AnnualActionPoints", life.m_128451_("AnnualActionPoints") - 1);
        CompoundTag local = mutableLocationState(life, current);
        local.m_128405_("LocalReputation",
                Mth.m_14045_(local.m_128451_("LocalReputation") + 2, -MAX_LOCAL_VALUE, MAX_LOCAL_VALUE));
        LifeSimulationSystem.addLog(life, "life.immortal_cultivation_mod.map.log.local_activity." + current);
        return true;
    }

    /**
     * One-time purchase for 800 wealth; HasMount is one of the two ways to unlock the beast travel
     * method.
     */
    private static boolean buyMount(CompoundTag life) {
        CompoundTag map = state(life).m_6426_();
        if (map.m_128471_("HasMount") || life.m_128454_("Wealth") < 800L
                || blocksActivities(life)) return false;
        life.m_128356_("Wealth", life.m_128454_("Wealth") - 800L);
        map.m_128379_("HasMount", true);
        life.m_128365_(ROOT, map);
        return true;
    }

    /**
     * Registers the current location as a teleport point for 500 wealth; teleport travel needs
     * both ends registered. The location's state must have TeleportationActive, which the
     * worldmap:teleport effect can switch.
     */
    private static boolean registerTeleport(CompoundTag life) {
        CompoundTag map = state(life).m_6426_();
        String current = map.m_128461_(CURRENT_LOCATION);
        CompoundTag local = locationState(map, current);
        ListTag registered = map.m_128437_(REGISTERED_TELEPORTS, 8);
        if (!local.m_128471_("TeleportationActive") || contains(registered, current)
                || life.m_128454_("Wealth") < 500L) return false;
        life.m_128356_("Wealth", life.m_128454_("Wealth") - 500L);
        addUnique(registered, current);
        map.m_128365_(REGISTERED_TELEPORTS, registered);
        life.m_128365_(ROOT, map);
        return true;
    }

    /**
     * Eligible companions are living relations with affinity 40 or higher, in list order. The
     * selection moves one step and wraps around: with eligible [A, B, C], B goes to C and C goes
     * to A. A current name not in the list gives indexOf −1, so the first eligible person is
     * picked. With nobody eligible the selection is cleared. Always returns true.
     */
    private static boolean cycleCompanion(CompoundTag life) {
        ListTag relationships = life.m_128437_("Relationships", 10);
        List<String> eligible = new ArrayList<>();
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.m_128728_(i);
            if (person.m_128471_("Alive") && person.m_128451_("Affinity") >= 40) {
                eligible.add(person.m_128461_("Name"));
            }
        }
        CompoundTag map = state(life).m_6426_();
        if (eligible.isEmpty()) {
            map.m_128359_("SelectedCompanion", "");
        } else {
            String current = map.m_128461_("SelectedCompanion");
            int index = eligible.indexOf(current);
            map.m_128359_("SelectedCompanion", eligible.get((index + 1) % eligible.size()));
        }
        life.m_128365_(ROOT, map);
        return true;
    }

    /**
     * Picks one discovered location with an unfinished main quest, each equally likely, and gives
     * it one of eight conditions with equal odds. SEALED blocks caravans, flying ships and
     * teleport at that place. PLAGUE at a destination blocks caravans. WAR, PLAGUE and HAUNTED
     * raise danger by 1, up to 5. All changes go into the map copy passed in by advanceYear.
     */
    private static void applyDynamicEvent(CompoundTag life, CompoundTag map, RandomSource random) {
        List<LocationDefinition> mutable = LOCATIONS.stream()
                .filter(location -> discovered(map, location.id()))
                .filter(location -> !locationState(map, location.id()).m_128471_("MainQuestCompleted"))
                .toList();
        if (mutable.isEmpty()) return;
        LocationDefinition target = mutable.get(random.m_188503_(mutable.size()));
        CompoundTag local = locationState(map, target.id());
        String[] conditions = {
                "NORMAL", "PROSPEROUS", "WAR", "PLAGUE", "OCCUPIED", "SEALED", "HAUNTED", "ABANDONED"
        };
        String condition = conditions[random.m_188503_(conditions.length)];
        local.m_128359_("Condition", condition);
        switch (condition) {
            case "PROSPEROUS" -> {
                local.m_128405_("Prosperity", Math.min(MAX_LOCAL_VALUE, local.m_128451_("Prosperity") + 15));
                local.m_128405_("Danger", Math.max(0, local.m_128451_("Danger") - 1));
            }
            case "WAR", "PLAGUE", "HAUNTED" -> local.m_128405_("Danger", Math.min(5, local.m_128451_("Danger") + 1));
            case "OCCUPIED" -> local.m_128359_("ControllingFaction", randomFaction(random));
            case "ABANDONED" -> local.m_128405_("Prosperity", Math.max(0, local.m_128451_("Prosperity") - 20));
            default -> {
            }
        }
        // Put back because locationState may have returned a detached compound for a location with
        // no stored state.
        map.m_128469_(LOCATION_STATES).m_128365_(target.id(), local);
        LifeSimulationSystem.addLog(life,
                "life.immortal_cultivation_mod.map.dynamic." + condition.toLowerCase());
    }

    /**
     * Counts the market's MoveInYears down once a year; a missing counter starts from a random
     * value instead. At zero or below, the market draws a new region from five. If the draw
     * matches its current region, it draws once more among the last four entries. It then resets
     * the counter and sets its condition to MOVING.
     */
    private static void updateMovingMarket(CompoundTag map, RandomSource random) {
        CompoundTag market = locationState(map, "yunhai_market");
        int remaining = market.m_128425_("MoveInYears", 3)
                ? market.m_128451_("MoveInYears") - 1
                : random.m_216339_(3, 6);
        if (remaining <= 0) {
            String[] regions = {"central", "eastern_lakes", "eastern_sea", "northern_highlands", "western_firelands"};
            String current = market.m_128461_("MovingRegion");
            String next = regions[random.m_188503_(regions.length)];
            if (next.equals(current)) {
                next = regions[(random.m_188503_(regions.length - 1) + 1) % regions.length];
            }
            market.m_128359_("MovingRegion", next);
            market.m_128405_("MoveInYears", random.m_216339_(3, 6));
            market.m_128359_("Condition", "MOVING");
        } else {
            market.m_128405_("MoveInYears", remaining);
        }
        map.m_128469_(LOCATION_STATES).m_128365_("yunhai_market", market);
    }

    /**
     * A method-specific gate, separate from the cost checks. caravan needs a path made only of
     * trade routes and no suppression. beast needs a bought mount or the spirit_mount world flag.
     * flying_ship needs ports at both ends. artifact_flight needs realm 4 and one of two known
     * spells. teleport needs both ends to allow teleportation, have it active, be registered and
     * be unsealed.
     */
    private static boolean methodAvailable(CompoundTag life, CompoundTag map, LocationDefinition origin,
            LocationDefinition destination, TravelMethodDefinition method, PathResult path) {
        return switch (method.id()) {
            case "foot" -> true;
            case "caravan" -> path.tradeRoute() && !isRouteSuppressed(map, origin.id(), destination.id());
            case "beast" -> map.m_128471_("HasMount")
                    || contains(map.m_128437_(WORLD_FLAGS, 8), "spirit_mount");
            case "flying_ship" -> origin.flyingShipPort() && destination.flyingShipPort()
                    && !isSealed(map, origin.id()) && !isSealed(map, destination.id());
            case "artifact_flight" -> life.m_128451_("Realm") >= 4
                    && (knowsSpell(life, "yufeng_jue") || knowsSpell(life, "yuqi_shu"));
            case "teleport" -> origin.teleportation() && destination.teleportation()
                    && locationState(map, origin.id()).m_128471_("TeleportationActive")
                    && locationState(map, destination.id()).m_128471_("TeleportationActive")
                    && contains(map.m_128437_(REGISTERED_TELEPORTS, 8), origin.id())
                    && contains(map.m_128437_(REGISTERED_TELEPORTS, 8), destination.id())
                    && !isSealed(map, origin.id()) && !isSealed(map, destination.id());
            default -> false;
        };
    }

    /**
     * Returns an event id, or an empty string for no event. The chance in percent is 8, plus 12
     * per danger level, plus a third of the origin's positive local wanted, clamped to 5..78;
     * danger 2 with wanted 30 gives 8 + 24 + 10 = 42. Teleport always uses 3 and can only produce
     * spatial_malfunction. Caravans and flights first try their own events at even odds, and
     * otherwise one of three common events is drawn.
     */
    private static String chooseJourneyEvent(CompoundTag life, TravelPreview preview, String method, RandomSource random) {
        int chance = Mth.m_14045_(8 + preview.danger() * 12 + Math.max(0, currentLocalWanted(life)) / 3, 5, 78);
        if ("teleport".equals(method)) chance = 3;
        if (random.m_188503_(100) >= chance) return "";
        if ("teleport".equals(method)) return "spatial_malfunction";
        if ("caravan".equals(method) && random.m_188499_()) return "illegal_cargo";
        if (("flying_ship".equals(method) || "artifact_flight".equals(method)) && random.m_188499_()) {
            return random.m_188499_() ? "spirit_storm" : "flying_beast";
        }
        String[] common = {"collapsed_road", "bandit_ambush", "spirit_storm"};
        return common[random.m_188503_(common.length)];
    }

    private static int currentLocalWanted(CompoundTag life) {
        CompoundTag map = state(life);
        return locationState(map, map.m_128461_(CURRENT_LOCATION)).m_128451_("LocalWanted");
    }

    /**
     * Dijkstra's algorithm over unlocked routes whose far end is discovered, picking the unvisited
     * node with the lowest distance by a linear scan. The result holds the summed action cost, the
     * largest route danger on the chosen path and whether every route on it is a trade route.
     * Danger and trade flags follow only the cheapest path, so a safer but costlier path is never
     * chosen.
     */
    private static PathResult shortestPath(CompoundTag map, String origin, String destination) {
        Map<String, Integer> distance = new HashMap<>();
        Map<String, Integer> danger = new HashMap<>();
        Map<String, Boolean> tradeOnly = new HashMap<>();
        Set<String> visited = new HashSet<>();
        distance.put(origin, 0);
        danger.put(origin, 0);
        tradeOnly.put(origin, true);
        // Each pass marks one more node as visited, so the loop ends after at most one pass per
        // reachable location.
        while (true) {
            String current = distance.entrySet().stream()
                    .filter(entry -> !visited.contains(entry.getKey()))
                    .min(Comparator.comparingInt(Map.Entry::getValue))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (current == null) return PathResult.unreachable();
            if (current.equals(destination)) {
                // Stopping when the destination is taken from the frontier, not when it is first
                // reached, ensures its distance is final.
                return new PathResult(true, distance.get(current), danger.getOrDefault(current, 0),
                        tradeOnly.getOrDefault(current, false));
            }
            visited.add(current);
            for (RouteDefinition route : ROUTES) {
                if (!routeUnlocked(map, route) || !route.touches(current)) continue;
                String next = route.other(current);
                if (!discovered(map, next)) continue;
                int candidate = distance.get(current) + route.actionCost();
                // The strict less-than keeps the first path found when two costs are equal, along
                // with its danger and trade flag.
                if (candidate < distance.getOrDefault(next, Integer.MAX_VALUE)) {
                    distance.put(next, candidate);
                    danger.put(next, Math.max(danger.getOrDefault(current, 0), route.danger()));
                    tradeOnly.put(next, tradeOnly.getOrDefault(current, true) && route.tradeRoute());
                }
            }
        }
    }

    /**
     * Caravans are blocked when either end is sealed or destroyed, or when the destination has
     * PLAGUE; plague at the origin does not block them.
     */
    private static boolean isRouteSuppressed(CompoundTag map, String origin, String destination) {
        return isSealed(map, origin) || isSealed(map, destination)
                || "PLAGUE".equals(locationState(map, destination).m_128461_("Condition"));
    }

    /**
     * DESTROYED is not one of the dynamic conditions; in this file it comes from the
     * shattered_mirror quest ending.
     */
    private static boolean isSealed(CompoundTag map, String locationId) {
        String condition = locationState(map, locationId).m_128461_("Condition");
        return "SEALED".equals(condition) || "DESTROYED".equals(condition);
    }

    /**
     * Reveals the hidden locations once their conditions hold, and only ever adds. The ferry and
     * its swamp route open when health is 10 or less, the life has the soul_travel flag, or the
     * underworld_invitation world flag is set. Five visited places add western_return_rumor. Six
     * visits plus realm 10 then open the edge city and both its routes in the same call, because
     * the rumor was added just before.
     */
    private static void refreshUnlocks(CompoundTag life, CompoundTag map) {
        if (life.m_128451_("Health") <= 10 || hasLifeFlag(life, "soul_travel")
                || contains(map.m_128437_(WORLD_FLAGS, 8), "underworld_invitation")) {
            discoverLocation(map, "jiuyou_ferry");
            unlockRoute(map, "wangu_swamp", "jiuyou_ferry");
        }
        int visitedCount = map.m_128437_(VISITED_LOCATIONS, 8).size();
        if (visitedCount >= 5) {
            addUnique(map.m_128437_(WORLD_FLAGS, 8), "western_return_rumor");
        }
        if (life.m_128451_("Realm") >= 10 && visitedCount >= 6
                && contains(map.m_128437_(WORLD_FLAGS, 8), "western_return_rumor")) {
            discoverLocation(map, "duanjie_city");
            unlockRoute(map, "tianheng_capital", "duanjie_city");
            unlockRoute(map, "futian_academy", "duanjie_city");
        }
    }

    /**
     * Reveals every neighbour linked to the given place by a route, locked or not, and unlocks
     * that route. The && binds tighter than ||, so a neighbour is skipped when it is unknown, or
     * hidden and not yet discovered.
     */
    private static void discoverNeighbors(CompoundTag map, String locationId) {
        for (RouteDefinition route : ROUTES) {
            if (!route.touches(locationId)) continue;
            String neighbor = route.other(locationId);
            LocationDefinition definition = location(neighbor);
            if (definition == null || definition.hidden() && !discovered(map, neighbor)) continue;
            discoverLocation(map, neighbor);
            unlockRoute(map, route.first(), route.second());
        }
    }

    /**
     * Unknown ids are ignored, so an effect naming a bad location adds nothing.
     */
    private static void discoverLocation(CompoundTag map, String locationId) {
        if (location(locationId) == null) return;
        ListTag locations = map.m_128437_(DISCOVERED_LOCATIONS, 8);
        addUnique(locations, locationId);
        map.m_128365_(DISCOVERED_LOCATIONS, locations);
    }

    /**
     * Finds the route by its endpoints in either order; a pair with no route does nothing.
     */
    private static void unlockRoute(CompoundTag map, String first, String second) {
        RouteDefinition route = ROUTES.stream().filter(candidate -> candidate.connects(first, second))
                .findFirst().orElse(null);
        if (route == null) return;
        ListTag routes = map.m_128437_(UNLOCKED_ROUTES, 8);
        addUnique(routes, route.id());
        map.m_128365_(UNLOCKED_ROUTES, routes);
    }

    /**
     * Returns the location's state compound attached to life. Each level is put back, so a
     * compound created for a missing key gets stored, and later writes by the caller persist.
     * Unlike most methods here, it edits the live map instead of a copy.
     */
    private static CompoundTag mutableLocationState(CompoundTag life, String locationId) {
        CompoundTag map = state(life);
        CompoundTag states = map.m_128469_(LOCATION_STATES);
        CompoundTag local = states.m_128469_(locationId);
        states.m_128365_(locationId, local);
        map.m_128365_(LOCATION_STATES, states);
        life.m_128365_(ROOT, map);
        return local;
    }

    /**
     * Applies parts[2] as a signed delta and clamps the result.
     * "worldmap:prosperity:tianheng_capital:25" turns prosperity 50 into 75, while 90 would cap at
     * 100. A non-numeric delta fails before any state is touched, so nothing changes.
     */
    private static void adjustLocationValue(CompoundTag life, String[] parts, String key,
            int minimum, int maximum) {
        if (parts.length < 3) return;
        String locationId = resolveLocationAlias(life, parts[1]);
        try {
            int delta = Integer.parseInt(parts[2]);
            CompoundTag local = mutableLocationState(life, locationId);
            local.m_128405_(key, Mth.m_14045_(local.m_128451_(key) + delta, minimum, maximum));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * "destination" stands for the active journey's target, so the alias only works while
     * ACTIVE_JOURNEY is still stored.
     */
    private static String resolveLocationAlias(CompoundTag life, String id) {
        if (!"destination".equals(id)) return id;
        CompoundTag journey = state(life).m_128469_(ACTIVE_JOURNEY);
        return journey.m_128461_("Destination");
    }

    /**
     * Nudges each living relation's affinity by a random amount that depends on the relation.
     * Parents draw between −4 and 2, children and dao companions get +2 or −3 at even odds, and
     * everyone else draws between −2 and 3. Results are clamped to ±100, and the edited list is
     * written back to life.
     */
    private static void adjustRelationshipsForRelocation(CompoundTag life, RandomSource random) {
        ListTag relationships = life.m_128437_("Relationships", 10);
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.m_128728_(i);
            if (!person.m_128471_("Alive")) continue;
            String relation = person.m_128461_("Relation");
            int delta = switch (relation) {
                case "father", "mother" -> random.m_216339_(-4, 2);
                case "child", "dao_companion" -> random.m_188499_() ? 2 : -3;
                default -> random.m_216339_(-2, 3);
            };
            person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") + delta, -100, 100));
            relationships.set(i, person);
        }
        life.m_128365_("Relationships", relationships);
    }

    private static boolean knowsSpell(CompoundTag life, String id) {
        return contains(life.m_128437_("DiscoveredSpells", 8), id);
    }

    private static boolean hasLifeFlag(CompoundTag life, String flag) {
        return contains(life.m_128437_("Flags", 8), flag);
    }

    /**
     * 500 plus 750 per realm, with negative realms counting as 0. Realm 4 gives 3500, enough for
     * seven artifact flights at the top price of 450.
     */
    private static int maximumTravelQi(CompoundTag life) {
        long scaled = 500L + Math.max(0, life.m_128451_("Realm")) * 750L;
        // The long is capped at Integer.MAX_VALUE before being narrowed to int.
        return (int) Math.min(Integer.MAX_VALUE, scaled);
    }

    /**
     * Adds up stone value across inventory entries at 1, 10 and 100 per basic, medium and high
     * stone; 3 high and 4 basic stones give 304.
     */
    private static int spiritStoneValue(CompoundTag life) {
        int total = 0;
        ListTag inventory = life.m_128437_(INVENTORY, 10);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag entry = inventory.m_128728_(i);
            int value = spiritStoneUnitValue(entry.m_128461_("Id"));
            if (value > 0) total = Math.min(Integer.MAX_VALUE, total + entry.m_128451_("Count") * value);
        }
        return total;
    }

    /**
     * Pays by removing every stone entry and adding the change back using as few stones as
     * possible, largest first. Holding 137 and paying 50 leaves 87, returned as 8 medium and 7
     * basic stones. When the total is short, it returns false without touching the inventory.
     */
    private static boolean consumeSpiritStoneValue(CompoundTag life, int required) {
        int total = spiritStoneValue(life);
        if (total < required) return false;
        ListTag inventory = life.m_128437_(INVENTORY, 10);
        // Going backwards means each removal shifts only entries that have already been checked.
        for (int i = inventory.size() - 1; i >= 0; i--) {
            CompoundTag entry = inventory.m_128728_(i);
            if (spiritStoneUnitValue(entry.m_128461_("Id")) > 0) inventory.remove(i);
        }
        life.m_128365_(INVENTORY, inventory);
        int change = total - required;
        if (change >= 100) {
            LifeSimulationSystem.addSimulationItem(life, "immortal_cultivation_mod:high_spirit_stone", change / 100);
            change %= 100;
        }
        if (change >= 10) {
            LifeSimulationSystem.addSimulationItem(life, "immortal_cultivation_mod:medium_spirit_stone", change / 10);
            change %= 10;
        }
        if (change > 0) LifeSimulationSystem.addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", change);
        return true;
    }

    private static int spiritStoneUnitValue(String id) {
        return switch (id) {
            case "immortal_cultivation_mod:spirit_stone" -> 1;
            case "immortal_cultivation_mod:medium_spirit_stone" -> 10;
            case "immortal_cultivation_mod:high_spirit_stone" -> 100;
            default -> 0;
        };
    }

    /**
     * Returns null for an unknown method id, which preview turns into an unavailable result.
     */
    private static TravelMethodDefinition travelMethod(String id) {
        return TRAVEL_METHODS.stream().filter(method -> method.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Default state for a location. Only yunhai_market starts with the MOVING condition and the
     * region counter that updateMovingMarket counts down.
     */
    private static CompoundTag initialLocationState(LocationDefinition definition) {
        CompoundTag state = new CompoundTag();
        state.m_128359_("ControllingFaction", definition.defaultFaction());
        state.m_128359_("Condition", "yunhai_market".equals(definition.id()) ? "MOVING" : "NORMAL");
        state.m_128379_("TeleportationActive", definition.teleportation());
        state.m_128379_("MainQuestCompleted", false);
        state.m_128359_("MainQuestEnding", "");
        state.m_128405_("MainQuestStage", 1);
        state.m_128405_("Prosperity", 50);
        state.m_128405_("Danger", definition.baseDanger());
        state.m_128405_("SpiritualDensity", definition.spiritualDensity());
        state.m_128405_("LocalReputation", 0);
        state.m_128405_("LocalWanted", 0);
        state.m_128379_("OwnedProperty", false);
        state.m_128365_("VisitedLandmarks", new ListTag());
        if ("yunhai_market".equals(definition.id())) {
            state.m_128359_("MovingRegion", "central");
            state.m_128405_("MoveInYears", 3);
        }
        return state;
    }

    /**
     * Fills keys that are missing or hold the wrong tag type, and leaves valid values alone. Keys
     * not handled here, such as LocalReputation or OwnedProperty, read back as 0 or false when
     * absent.
     */
    private static void normalizeLocationState(CompoundTag state, LocationDefinition definition) {
        if (!state.m_128425_("ControllingFaction", 8)) {
            state.m_128359_("ControllingFaction", definition.defaultFaction());
        }
        if (!state.m_128425_("Condition", 8)) state.m_128359_("Condition", "NORMAL");
        if (!state.m_128425_("TeleportationActive", 1)) {
            state.m_128379_("TeleportationActive", definition.teleportation());
        }
        if (!state.m_128425_("MainQuestStage", 3)) state.m_128405_("MainQuestStage", 1);
        if (!state.m_128425_("Prosperity", 3)) state.m_128405_("Prosperity", 50);
        if (!state.m_128425_("Danger", 3)) state.m_128405_("Danger", definition.baseDanger());
        if (!state.m_128425_("SpiritualDensity", 3)) {
            state.m_128405_("SpiritualDensity", definition.spiritualDensity());
        }
        if (!state.m_128425_("VisitedLandmarks", 9)) state.m_128365_("VisitedLandmarks", new ListTag());
    }

    /**
     * Map.copyOf returns an unmodifiable index.
     */
    private static Map<String, LocationDefinition> indexLocations() {
        Map<String, LocationDefinition> result = new HashMap<>();
        for (LocationDefinition location : LOCATIONS) result.put(location.id(), location);
        return Map.copyOf(result);
    }

    /**
     * One quest per location, keyed by location id, each with five endings. Only the last ending
     * of each quest has a condition, a comma-joined list of stat checks. Ending effects mix life
     * effects with worldmap: effects in the applyEventEffect format.
     */
    private static Map<String, QuestDefinition> indexQuests() {
        Map<String, QuestDefinition> result = new HashMap<>();
        result.put("tianheng_capital", quest("tianheng_capital",
                ending("ninth_prince_restored", "", "reputation+20", "morality+12", "worldmap:condition:tianheng_capital:PROSPEROUS", "worldmap:prosperity:tianheng_capital:25"),
                ending("dragon_vein_sacrifice", "", "wealth+1000", "morality-25", "worldmap:condition:tianheng_capital:NORMAL", "worldmap:prosperity:tianheng_capital:10"),
                ending("puppet_throne", "", "wealth+1800", "reputation+30", "morality-12", "worldmap:condition:tianheng_capital:OCCUPIED"),
                ending("nameless_departure", "", "morality+8", "friend:wandering_prince", "worldmap:wanted:tianheng_capital:8"),
                ending("dragon_vein_to_people", "comprehension>=85,reputation>=60,morality>=40", "reputation+35", "morality+20", "worldmap:faction:tianheng_capital:provincial_council", "worldmap:condition:tianheng_capital:PROSPEROUS", "worldmap:flag:commoner_spiritual_awakening")));
        result.put("yunhai_market", quest("yunhai_market",
                ending("cloud_city_rises", "", "wealth+1600", "reputation+18", "worldmap:condition:yunhai_market:MOVING"),
                ending("market_falls", "", "morality+10", "reputation+12", "worldmap:condition:yunhai_market:NORMAL", "worldmap:flag:yunhai_ground_city"),
                ending("cloud_kun_journey", "", "reputation+20", "worldmap:condition:yunhai_market:MOVING", "worldmap:flag:cloud_kun_city"),
                ending("market_of_one", "", "wealth+3000", "morality-15", "worldmap:condition:yunhai_market:OCCUPIED"),
                ending("save_all_twelve_hours", "comprehension>=80,wealth>=3000,reputation>=50", "reputation+35", "morality+20", "wealth+1000", "worldmap:condition:yunhai_market:PROSPEROUS")));
        result.put("jingyue_lake_city", quest("jingyue_lake_city",
                ending("one_moon_above", "", "reputation+15", "worldmap:condition:jingyue_lake_city:NORMAL"),
                ending("reflection_made_real", "", "comprehension+8", "worldmap:condition:jingyue_lake_city:HAUNTED"),
                ending("twin_cities", "", "reputation+20", "mentality-8", "worldmap:condition:jingyue_lake_city:PROSPEROUS", "worldmap:flag:mirror_city_unlocked"),
                ending("shattered_mirror", "", "morality-5", "worldmap:condition:jingyue_lake_city:DESTROYED", "worldmap:danger:jingyue_lake_city:2"),
                ending("two_moons_reflect", "comprehension>=85,mentality>=80", "comprehension+12", "reputation+30", "worldmap:condition:jingyue_lake_city:PROSPEROUS", "worldmap:flag:stable_mirror_city")));
        result.put("wangu_swamp", quest("wangu_swamp",
                ending("twenty_year_bride", "", "medical+8", "reputation+12", "worldmap:condition:wangu_swamp:NORMAL"),
                ending("mother_of_gu_falls", "", "combat+10", "reputation+18", "worldmap:condition:wangu_swamp:HAUNTED", "worldmap:danger:wangu_swamp:2"),
                ending("escape_with_bride", "", "friend:gu_bride", "morality+6", "worldmap:wanted:wangu_swamp:15"),
                ending("body_of_gu_mother", "", "medical+15", "morality-15", "worldmap:faction:wangu_swamp:player_gu_hive"),
                ending("shared_gu_covenant", "medical>=60,morality>=40", "medical+12", "reputation+30", "worldmap:condition:wangu_swamp:PROSPEROUS")));
        result.put("tianlu_fire_domain", quest("tianlu_fire_domain",
                ending("furnace_fire_eternal", "", "alchemy+10", "wealth+1200", "worldmap:condition:tianlu_fire_domain:PROSPEROUS"),
                ending("fire_spirit_returns", "", "morality+12", "comprehension+8", "worldmap:condition:tianlu_fire_domain:ABANDONED", "worldmap:flag:free_fire_spirit"),
                ending("one_artifact_for_city", "", "reputation+20", "wealth+1600", "worldmap:condition:tianlu_fire_domain:NORMAL"),
                ending("heavenly_heart_claimed", "", "combat+12", "morality-10", "worldmap:condition:tianlu_fire_domain:OCCUPIED"),
                ending("ten_thousand_hearths", "alchemy>=60,reputation>=50", "alchemy+15", "reputation+30", "worldmap:condition:tianlu_fire_domain:PROSPEROUS")));
        result.put("guixu_islands", quest("guixu_islands",
                ending("people_return_today", "", "morality+8", "reputation+12"),
                ending("anchor_thirteenth_island", "", "reputation+20", "worldmap:condition:guixu_islands:PROSPEROUS", "worldmap:flag:thirteenth_island"),
                ending("borrow_the_tide", "", "cultivation+2500", "morality-8", "worldmap:condition:guixu_islands:HAUNTED"),
                ending("island_sinks", "", "mentality-5", "worldmap:condition:guixu_islands:ABANDONED"),
                ending("all_ships_return", "luck>=75,comprehension>=80", "reputation+30", "morality+18", "comprehension+10", "worldmap:condition:guixu_islands:PROSPEROUS")));
        result.put("futian_academy", quest("futian_academy",
                ending("seventh_seat_returns", "", "comprehension+10", "mentality-4"),
                ending("leave_the_empty_seat", "", "wealth+800", "morality-5"),
                ending("burn_fate_register", "", "morality+12", "reputation+12", "worldmap:flag:no_future_prediction"),
                ending("write_a_new_fate", "", "comprehension+15", "morality-12", "worldmap:flag:fate_register_owned"),
                ending("person_outside_books", "comprehension>=90,mentality>=75", "friend:pei_zhao", "comprehension+12", "reputation+25")));
        result.put("wuxiang_temple", quest("wuxiang_temple",
                ending("desireless_buddha", "", "mentality+15", "charisma-5", "worldmap:condition:wuxiang_temple:PROSPEROUS"),
                ending("desires_return", "", "morality+12", "mentality-4", "worldmap:condition:wuxiang_temple:NORMAL"),
                ending("all_desires_in_heart", "", "comprehension+15", "mentality-15", "worldmap:condition:wuxiang_temple:HAUNTED"),
                ending("formless_temple", "", "morality-8", "worldmap:condition:wuxiang_temple:ABANDONED"),
                ending("all_beings_have_form", "mentality>=85,morality>=50", "mentality+12", "reputation+30", "morality+15", "worldmap:condition:wuxiang_temple:PROSPEROUS", "worldmap:flag:heart_demon_treatment")));
        result.put("jiuyou_ferry", quest("jiuyou_ferry",
                ending("living_return_to_shore", "", "lifespan-8", "friend:shen_nian", "worldmap:reputation:jiuyou_ferry:12"),
                ending("name_in_the_ledger", "", "morality-8", "wealth+600", "worldmap:reputation:jiuyou_ferry:8"),
                ending("seize_lifespan_return_life", "", "morality+18", "reputation+20", "worldmap:condition:jiuyou_ferry:PROSPEROUS"),
                ending("new_ferryman", "", "reputation+15", "worldmap:faction:jiuyou_ferry:player_ferryman", "worldmap:flag:ferryman_authority"),
                ending("rewrite_death_dates", "morality>=60,comprehension>=85", "lifespan+15", "reputation+30", "worldmap:teleport:jiuyou_ferry:true", "worldmap:flag:safe_underworld_travel")));
        result.put("duanjie_city", quest("duanjie_city",
                ending("guard_boundary_forever", "", "reputation+25", "worldmap:condition:duanjie_city:SEALED"),
                ending("boundary_gate_opens", "", "combat+15", "reputation+30", "worldmap:condition:duanjie_city:PROSPEROUS", "worldmap:flag:outer_map_unlocked"),
                ending("one_city_for_world", "", "morality-20", "reputation+20", "worldmap:condition:duanjie_city:NORMAL", "worldmap:flag:outer_map_unlocked"),
                ending("world_devourer_pact", "", "comprehension+15", "morality-15", "worldmap:teleport:duanjie_city:true", "worldmap:flag:devourer_contract"),
                ending("city_walks_between_realms", "comprehension>=95,reputation>=70", "comprehension+15", "reputation+35", "morality+15", "worldmap:condition:duanjie_city:MOVING", "worldmap:flag:outer_map_unlocked")));
        return Map.copyOf(result);
    }

    private static QuestDefinition quest(String locationId, EndingDefinition... endings) {
        return new QuestDefinition(locationId, List.of(endings));
    }

    /**
     * A comma marks the condition as compound; "medical>=60,morality>=40" is stored as
     * "compound:medical>=60,morality>=40", and endingAvailable then checks each part.
     */
    private static EndingDefinition ending(String id, String condition, String... effects) {
        String normalizedCondition = condition;
        if (condition.contains(",")) normalizedCondition = "compound:" + condition;
        return new EndingDefinition(id, normalizedCondition, List.of(effects));
    }

    /**
     * A blank condition passes, a single condition goes straight to
     * LifeSimulationSystem.matchesCondition, and a compound one passes only when every
     * comma-separated part matches.
     */
    private static boolean endingAvailable(CompoundTag life, EndingDefinition ending) {
        String condition = ending.condition();
        if (condition.isBlank()) return true;
        if (!condition.startsWith("compound:")) return LifeSimulationSystem.matchesCondition(life, condition);
        for (String part : condition.substring("compound:".length()).split(",")) {
            if (!LifeSimulationSystem.matchesCondition(life, part)) return false;
        }
        return true;
    }

    /**
     * Arguments are in the same order as the rows of the LOCATIONS table.
     */
    private static LocationDefinition location(String id, String region, String terrain, String faction,
            int mapX, int mapY, int minimumRealm, int maximumRealm, int spiritualDensity, int danger,
            boolean flyingShipPort, boolean teleportation, boolean hidden) {
        return new LocationDefinition(id, region, terrain, faction, mapX, mapY, minimumRealm, maximumRealm,
                spiritualDensity, danger, flyingShipPort, teleportation, hidden);
    }

    /**
     * Builds the id from both ends in lexicographic order, so either argument order gives the same
     * id; capital and academy give futian_academy__tianheng_capital.
     */
    private static RouteDefinition route(String first, String second, int actionCost, int danger, boolean tradeRoute) {
        return new RouteDefinition(first.compareTo(second) <= 0 ? first + "__" + second : second + "__" + first,
                first, second, actionCost, danger, tradeRoute);
    }

    /**
     * Picks one of eight factions, each equally likely, for the OCCUPIED condition.
     */
    private static String randomFaction(RandomSource random) {
        String[] factions = {
                "tianheng_dynasty", "azure_cloud_sect", "mystic_sword_sect", "hundred_flower_valley",
                "wangu_tribe", "sea_clan", "wandering_alliance", "demonic_forces"
        };
        return factions[random.m_188503_(factions.length)];
    }

    /**
     * Maps a birthplace to a starting location; an unknown or missing birthplace starts at the
     * capital.
     */
    private static String startLocation(String birthplace) {
        return switch (birthplace) {
            case "whitewater_hamlet" -> "jingyue_lake_city";
            case "cloudriver_town" -> "yunhai_market";
            case "redleaf_city" -> "tianlu_fire_domain";
            case "mistmountain_pass" -> "futian_academy";
            case "northwild_farm" -> "wuxiang_temple";
            default -> "tianheng_capital";
        };
    }

    /**
     * Replaces a missing key, or one holding something other than a list, with an empty list.
     */
    private static void putListIfMissing(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 9)) tag.m_128365_(key, new ListTag());
    }

    private static ListTag strings(List<String> values) {
        ListTag result = new ListTag();
        for (String value : values) result.add(StringTag.m_129297_(value));
        return result;
    }

    /**
     * Keeps the lists free of duplicates, so counts such as the visited total in refreshUnlocks
     * stay accurate.
     */
    private static void addUnique(ListTag list, String value) {
        if (!contains(list, value)) list.add(StringTag.m_129297_(value));
    }

    private static boolean contains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (value.equals(list.m_128778_(i))) return true;
        return false;
    }

    /**
     * Static data for one place. The key methods build translation keys from the id, such as
     * screen.immortal_cultivation_mod.life.map.location.wangu_swamp.rumor.
     */
    public record LocationDefinition(String id, String region, String terrain, String defaultFaction,
                                     int mapX, int mapY, int minimumRealm, int maximumRealm,
                                     int spiritualDensity, int baseDanger, boolean flyingShipPort,
                                     boolean teleportation, boolean hidden) {
        public String nameKey() {
            return "screen.immortal_cultivation_mod.life.map.location." + id;
        }

        public String typeKey() {
            return nameKey() + ".type";
        }

        public String traitsKey() {
            return nameKey() + ".traits";
        }

        public String rumorKey() {
            return nameKey() + ".rumor";
        }
    }

    /**
     * Undirected edge. other returns first for any id that is not first, so callers check touches
     * before calling it.
     */
    public record RouteDefinition(String id, String first, String second, int actionCost,
                                  int danger, boolean tradeRoute) {
        public boolean touches(String location) {
            return first.equals(location) || second.equals(location);
        }

        public String other(String location) {
            return first.equals(location) ? second : first;
        }

        public boolean connects(String one, String two) {
            return (first.equals(one) && second.equals(two))
                    || (first.equals(two) && second.equals(one));
        }
    }

    /**
     * dangerModifier feeds preview's danger formula; speed is stored with each method.
     */
    public record TravelMethodDefinition(String id, int speed, int dangerModifier) {
        public String nameKey() {
            return "screen.immortal_cultivation_mod.life.map.method." + id;
        }
    }

    /**
     * reachable means a path exists. available also requires the method's conditions and enough
     * wealth, stones and qi. baseDistance is the path cost after clamping to 1..3.
     */
    public record TravelPreview(boolean reachable, boolean available, int baseDistance,
                                int actionPointCost, int danger, long wealthCost,
                                int spiritStoneCost, int qiCost, boolean tradeRoute) {
        /**
         * All-zero result with both flags false, used for unknown ids, invalid targets and paths
         * that do not exist.
         */
        private static TravelPreview unavailable() {
            return new TravelPreview(false, false, 0, 0, 0, 0L, 0, 0, false);
        }
    }

    /**
     * cost is the summed action cost, and danger is the largest route danger on the chosen path.
     */
    private record PathResult(boolean reachable, int cost, int danger, boolean tradeRoute) {
        private static PathResult unreachable() {
            return new PathResult(false, 0, 0, false);
        }
    }

    /**
     * Endings of one location's main quest; completeQuest looks them up by location id.
     */
    private record QuestDefinition(String locationId, List<EndingDefinition> endings) {
    }

    /**
     * condition is blank, a single check, or a list prefixed with compound: as built by ending().
     */
    private record EndingDefinition(String id, String condition, List<String> effects) {
    }
}
