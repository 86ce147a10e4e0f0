/*
 * Restricts what each player on a Fabric server may do during a role session: breaking blocks,
 * placing blocks, fighting and interacting each belong to a role, and a player may only do the
 * restricted actions their own role covers. Before a session starts, a lock can refuse every
 * action to non-admins. Static maps hold the shared state: roles holds claimed roles, pending
 * holds the role sets still offered to players who have not chosen, bypass holds exempt players
 * and lastWarn holds warning times. Join and quit events and the /bcip commands change that state,
 * while the block and entity callbacks read it through denied and return FAIL to cancel a refused
 * action, then resend the block state. bootstrapReflection must run before any callback fires,
 * because the callbacks return PASS and FAIL, which it sets.
 */
package net.bratavex.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * All fields and helpers are static, so every event lambda and command handler works on one shared
 * session.
 */
public class BcipMod implements ModInitializer {

    /**
     * The four restrictable actions; label is the text shown in prompts, broadcasts and role
     * listings.
     */
    public enum Role {
        BREAK("Break"),
        PLACE("Place"),
        COMBAT("Combat"),
        INTERACT("Interact");

        public final String label;
        Role(String label) { this.label = label; }

        /**
         * Matches either the constant name or the label, ignoring case, so "combat", "COMBAT" and
         * "Combat" all give COMBAT; null or any other text gives null, which callers report as an
         * unknown role.
         */
        static Role parse(String s) {
            if (s == null) return null;
            for (Role r : values())
                if (r.name().equalsIgnoreCase(s) || r.label.equalsIgnoreCase(s)) return r;
            return null;
        }
    }

    // session state
    static MinecraftServer server;
    /**
     * Claimed role per player UUID; several players can map to the same role once no free role is
     * left, after /bcip set, or after a reroll.
     */
    static final Map<UUID, Role> roles = new HashMap<>();
    /**
     * Each set is a fresh EnumSet owned by one player and edited in place by pickRole, so it must
     * never be shared between players.
     */
    static final Map<UUID, Set<Role>> pending = new HashMap<>();   // players still choosing
    /**
     * Players toggled by /bcip bypass; denied lets them through before any lock or role check.
     * Entries are dropped on quit.
     */
    static final Set<UUID> bypass = new HashSet<>();
    /**
     * Time in milliseconds of the last warning sent to each player, read by warn to throttle
     * messages.
     */
    static final Map<UUID, Long> lastWarn = new HashMap<>();
    /**
     * Number of role slots, 0 with no session; rolesFor(sessionSize) is the set of roles that are
     * restricted.
     */
    static int sessionSize = 0;
    static boolean sessionActive = false;
    /**
     * Only matters while no session is active; denied then refuses every action to non-admins.
     */
    static boolean locked = false;

    // helpers
    static int minPlayersFor(Role role) {
        // Smallest session size whose pool contains the role: PLACE and BREAK give 2, COMBAT gives
        // 3 and INTERACT gives 4; /bcip set uses it to widen the session so a given role is
        // enforced.
        for (int n = 2; n <= 4; n++) if (rolesFor(n).contains(role)) return n;
        return 4;
    }

    /**
     * Sizes 4 and above fall to the default case and get all four roles, so a 2-slot session
     * leaves COMBAT and INTERACT open to everyone.
     */
    static Set<Role> rolesFor(int n) {
        switch (n) {
            case 0:
            case 1: return EnumSet.noneOf(Role.class);
            case 2: return EnumSet.of(Role.PLACE, Role.BREAK);
            case 3: return EnumSet.of(Role.PLACE, Role.BREAK, Role.COMBAT);
            default: return EnumSet.allOf(Role.class);
        }
    }

    /**
     * Pool roles nobody holds yet; with sessionSize 3 and BREAK claimed the result is {PLACE,
     * COMBAT}. The copy lets removeAll run without touching the set rolesFor returned.
     */
    static Set<Role> freeRoles() {
        Set<Role> free = EnumSet.copyOf(rolesFor(sessionSize));
        free.removeAll(roles.values());
        return free;
    }

    /**
     * Returns a copy of the list from server.method_3760().method_14571(), so callers may shuffle
     * it or remove from it; it is empty until a server has been captured.
     */
    static List<class_3222> online() {
        if (server == null) return Collections.emptyList();
        List<class_3222> list = server.method_3760().method_14571();
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /**
     * Set by bootstrapReflection from fields field_5811 and field_5814; every enforcement callback
     * returns one of them.
     */
    static class_1269 PASS, FAIL;
    /**
     * clickRunCmdCtor is a one-String constructor of class_2558$class_10608; clickLegacyCtor
     * together with clickActionRun is the other route, a class_2558 constructor taking an enum
     * constant and the command.
     */
    static Constructor<?> clickRunCmdCtor;
    static Constructor<?> clickLegacyCtor;
    static Object clickActionRun;

    /**
     * Reads PASS and FAIL first, then tries the one-String constructor. Only when that is absent
     * does it search the nested enum class_2558$class_2559 for a constant whose toString is
     * "run_command". A failed lookup leaves its field null, and makeRunCommand treats that as
     * having no click action.
     */
    static void bootstrapReflection() {
        try {
            Field fPass = class_1269.class.getField("field_5811");
            Field fFail = class_1269.class.getField("field_5814");
            PASS = (class_1269) fPass.get(null);
            FAIL = (class_1269) fFail.get(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            Class<?> e = Class.forName("net.minecraft.class_2558$class_10608");
            clickRunCmdCtor = e.getConstructor(String.class);
        } catch (Throwable ignored) { }
        if (clickRunCmdCtor == null) {
            try {
                Class<?> action = Class.forName("net.minecraft.class_2558$class_2559");
                for (Object c : action.getEnumConstants()) {
                    if (c.toString().equalsIgnoreCase("run_command")) { clickActionRun = c; break; }
                }
                // When no constant's toString matches, the constant at a fixed position is taken
                // instead.
                if (clickActionRun == null) clickActionRun = action.getEnumConstants()[2];
                clickLegacyCtor = class_2558.class.getConstructor(action, String.class);
            } catch (Throwable t) { t.printStackTrace(); }
        }
    }

    /**
     * Builds a run-command click event through whichever constructor was found; returns null if
     * neither exists or construction throws, and promptPlayer then shows that role as plain text.
     */
    static Object makeRunCommand(String cmd) {
        try {
            if (clickRunCmdCtor != null) return clickRunCmdCtor.newInstance(cmd);
            if (clickLegacyCtor != null) return clickLegacyCtor.newInstance(clickActionRun, cmd);
        } catch (Throwable t) { t.printStackTrace(); }
        return null;
    }

    @Override
    public void onInitialize() {
        // Must run before the callbacks below can fire, since they return PASS and FAIL.
        bootstrapReflection();

        ServerLifecycleEvents.SERVER_STARTED.register(srv -> server = srv);
        // Clears the lock as well as the session, so neither carries over once the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(srv -> { server = null; locked = false; endSession(); });

        // server is also captured here, so join and quit handling can reach the player list;
        // handler.field_14140 is the player handed on.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> {
            server = srv;
            onPlayerJoin(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, srv) -> {
            server = srv;
            onPlayerQuit(handler.field_14140);
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> registerCommands(dispatcher));

        // enforcement — refuse = fail and put the world back in sync
        AttackBlockCallback.EVENT.register((player, world, hand, pos, dir) -> {
            // A refused hit resends the block at pos, so the client goes back to the server's
            // state.
            if (denied(player, Role.BREAK)) { resend(player, world, pos); return FAIL; }
            return PASS;
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            // Returning false from BEFORE cancels the break itself.
            if (denied(player, Role.BREAK)) { resend(player, level, pos); return false; }
            return true;
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // pos is the clicked block and front is its neighbour on the clicked side from
            // method_10093; both are resent on refusal, and null positions are skipped by resend.
            class_2338 pos = hit == null ? null : hit.method_17777();
            class_2338 front = (pos != null && hit.method_17780() != null) ? pos.method_10093(hit.method_17780()) : null;
            // Using a class_1747 item in that hand counts as placing; anything else, including an
            // empty hand, counts as interacting.
            Role need = holdingBlock(player, hand) ? Role.PLACE : Role.INTERACT;
            if (denied(player, need)) { resend(player, world, pos, front); return FAIL; }
            return PASS;
        });
        // Entity use and attack are cancelled without a resend, since no block position is
        // involved.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                denied(player, Role.INTERACT) ? FAIL : PASS);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                denied(player, Role.COMBAT) ? FAIL : PASS);
    }

    /**
     * With no session, a join only shows the lock notice to non-admins. During a session, the
     * joiner is put in pending with the still-free roles and shown the picker.
     */
    static void onPlayerJoin(class_3222 p) {
        if (p == null) return;
        if (!sessionActive) {
            if (locked && !isAdmin(p)) tell(p, "[BCIP] The server is locked until an admin runs /bcip start.");
            return;
        }
        // the slot count only grows when someone joins
        int want = Math.min(4, online().size());
        // Slots grow with the online count, up to four, and never shrink here: a 2-slot session
        // that reaches 3 online becomes 3 slots, which makes COMBAT restricted for everyone,
        // including players who already hold roles.
        if (want > sessionSize) sessionSize = want;

        Set<Role> freePool = freeRoles();
        // When nothing is free, the whole pool is offered, and pickRole then allows a shared
        // claim.
        if (freePool.isEmpty()) {
            freePool = EnumSet.copyOf(rolesFor(sessionSize));
            tell(p, "[BCIP] All roles are taken - pick one to share.");
        }
        pending.put(p.method_5667(), freePool);
        promptPlayer(p);
    }

    /**
     * Drops all per-player state even when no session is running. During a session, fewer than 2
     * remaining players ends it; otherwise startSession deals again, clearing every held role so
     * all remaining players pick again with the size set to the remaining count.
     */
    static void onPlayerQuit(class_3222 p) {
        if (p == null) return;
        UUID id = p.method_5667();
        roles.remove(id);
        pending.remove(id);
        bypass.remove(id);
        lastWarn.remove(id);
        if (!sessionActive) return;

        List<class_3222> rest = new ArrayList<>(online());
        // The departing player is removed from the copy in case the list still holds them.
        rest.remove(p);
        if (rest.size() < 2) {
            endSession();
            broadcast("[BCIP] Not enough players left - session paused.");
            return;
        }
        startSession(rest, rest.size(), "A player left, picking roles again");
    }

    /**
     * Does nothing with fewer than 2 players or want below 2. It resets roles and pending and
     * gives each player a separate copy of the full pool; for example, 5 players with want 5 give
     * sessionSize 4 and all four roles offered to each.
     */
    static void startSession(List<class_3222> players, int want, String why) {
        if (players.size() < 2 || want < 2) return;
        sessionActive = true;
        sessionSize = Math.min(want, 4);
        roles.clear();
        pending.clear();
        Set<Role> pool = rolesFor(sessionSize);
        broadcast("[BCIP] " + why + " - " + players.size() + " players, pick your role!");
        for (class_3222 p : players) pending.put(p.method_5667(), EnumSet.copyOf(pool));
        for (class_3222 p : players) promptPlayer(p);
    }

    /**
     * Leaves locked, bypass and lastWarn unchanged; with sessionActive false, denied only looks at
     * the lock.
     */
    static void endSession() {
        sessionActive = false;
        sessionSize = 0;
        roles.clear();
        pending.clear();
    }

    /**
     * Sends one chat line with a bracketed, clickable entry per offered role, in enum order since
     * offer is an EnumSet. Each click runs pick with the lower-case constant name, which
     * Role.parse accepts. Nothing is sent for a missing or empty offer.
     */
    static void promptPlayer(class_3222 p) {
        Set<Role> offer = pending.get(p.method_5667());
        if (offer == null || offer.isEmpty()) return;
        class_5250 msg = class_2561.method_43470("[BCIP] Pick your role: ");
        for (Role r : offer) {
            Object click = makeRunCommand("/bcip pick " + r.name().toLowerCase(Locale.ROOT));
            // field_24360 is the starting style; method_10958 gives a style carrying the click
            // event, used only when one was built.
            class_2583 style = class_2583.field_24360;
            if (click != null) style = style.method_10958((class_2558) click);
            msg.method_10852(class_2561.method_43470("[" + r.label + "] ").method_10862(style));
        }
        p.method_43496(msg);
    }

    /**
     * Resends the picker to each online player still in pending, so their lists show roles others
     * have just taken.
     */
    static void refreshPrompts() {
        for (class_3222 p : online())
            if (pending.containsKey(p.method_5667())) promptPlayer(p);
    }

    /**
     * Accepts only a role in the player's own offer. While other roles are still free, a role
     * someone already holds is refused and dropped from this offer. Example: 3 slots with BREAK
     * and PLACE taken leaves free = {COMBAT}, so picking BREAK is refused; once COMBAT is taken
     * too, free is empty and BREAK can be shared.
     */
    static void pickRole(class_3222 p, Role r) {
        if (r == null) return;
        UUID id = p.method_5667();
        Set<Role> offer = pending.get(id);
        if (offer == null || !offer.contains(r)) return;
        if (roles.containsValue(r) && !freeRoles().isEmpty()) {
            tell(p, "[BCIP] Someone already took " + r.label + ".");
            offer.remove(r);
            promptPlayer(p);
            return;
        }
        // The claim is recorded before freeRoles is checked again below, so that check already
        // counts this role as taken.
        roles.put(id, r);
        pending.remove(id);
        broadcast("[BCIP] " + p.method_5820() + " chose: " + r.label);
        // a claimed role leaves every open offer
        if (!freeRoles().isEmpty())
            for (Set<Role> o : pending.values()) o.remove(r);
        refreshPrompts();
    }

    /**
     * Every enforcement callback goes through here. Players that are not class_3222 and bypassed
     * players always pass, and with no session the only refusal is the lock for non-admins. In a
     * session, a role outside the pool is open to all; otherwise the player must hold exactly that
     * role, so a player still choosing is refused every restricted action.
     */
    static boolean denied(class_1657 p, Role need) {
        if (!(p instanceof class_3222)) return false;
        if (bypass.contains(p.method_5667())) return false;
        if (!sessionActive) {
            if (locked && !isAdmin(p)) {
                warn(p, "[BCIP] The server is locked until an admin runs /bcip start.");
                return true;
            }
            return false;
        }
        // roles outside this session's pool are not restricted
        if (!rolesFor(sessionSize).contains(need)) return false;
        // Calling equals on need also handles the null that roles.get returns for a player with no
        // role.
        if (need.equals(roles.get(p.method_5667()))) return false;
        warn(p, "[BCIP] You don't have the " + need.label + " role.");
        return true;
    }

    /**
     * Returns false for null and otherwise passes level 2 to method_5687.
     */
    static boolean isAdmin(class_1657 p) { return p != null && p.method_5687(2); }

    /**
     * A null stack or one flagged by method_7960 is not a block; otherwise the item from
     * method_7909 must be a class_1747.
     */
    static boolean holdingBlock(class_1657 p, class_1268 hand) {
        class_1799 s = p.method_5998(hand);
        return s != null && !s.method_7960() && s.method_7909() instanceof class_1747;
    }

    /**
     * Allows at most one message per player every 1500 ms, since refusals can repeat quickly: a
     * warning at t=0 is shown, one at t=1000 is dropped and one at t=1600 is shown. The timestamp
     * only moves when a message is actually sent.
     */
    static void warn(class_1657 p, String msg) {
        long now = System.currentTimeMillis();
        Long last = lastWarn.get(p.method_5667());
        if (last != null && now - last < 1500) return;
        lastWarn.put(p.method_5667(), now);
        tell(p, msg);
    }

    // after a refusal: snap the blocks back to what the server has
    static void resend(class_1657 p, Object level, Object... positions) {
        // Only class_3222 players are resynced; null positions, such as front when there is no
        // clicked face, are skipped.
        if (!(p instanceof class_3222) || level == null) return;
        for (Object pos : positions) if (pos != null) Resync.send(p, level, pos);
    }

    // Sends a fresh block update packet back to one player. The packet class
    // and the player's connection are found by reflection at runtime.
    static final class Resync {
        /**
         * Tried in order, and the first class that loads is used.
         */
        private static final String[] PACKET_NAMES = {
                "net.minecraft.class_2626",
                "net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket"
        };
        /**
         * tried makes init run once; broken turns send into a no-op for the rest of the run after
         * any lookup or send failure.
         */
        private static boolean tried, broken;
        private static Class<?> packetClass;
        private static Constructor<?> packetCtor;
        private static Field connectionField;
        private static Method sendMethod;

        /**
         * Uses the first call's actual arguments to find a public two-argument constructor that
         * accepts level and then pos. It then walks the player's class chain for the first
         * non-null field whose type has a single matching send method. Any piece not found sets
         * broken.
         */
        private static void init(Object player, Object level, Object pos) {
            tried = true;

            for (String n : PACKET_NAMES) {
                try { packetClass = Class.forName(n); break; }
                catch (Throwable ignored) { }
            }
            if (packetClass == null) { broken = true; return; }

            for (Constructor<?> c : packetClass.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 2 && p[0].isInstance(level) && p[1].isInstance(pos)) {
                    packetCtor = c; break;
                }
            }
            if (packetCtor == null) { broken = true; return; }

            // The label lets the inner loop end the whole search at the first match; the outer
            // condition also stops once connectionField is set.
            outer:
            for (Class<?> c = player.getClass(); c != null && connectionField == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType().isPrimitive() || f.getType().isArray()) continue;
                    Method m = findSend(f.getType());
                    if (m == null) continue;
                    try {
                        f.setAccessible(true);
                        // A field that holds null is skipped, so a matching but unset field is not
                        // chosen.
                        if (f.get(player) == null) continue;
                    } catch (Throwable skip) { continue; }
                    connectionField = f;
                    sendMethod = m;
                    break outer;
                }
            }
            if (connectionField == null) broken = true;
        }

        // one void-returning send(<interface>): the connection's send
        private static Method findSend(Class<?> type) {
            // A candidate takes one interface parameter that packetClass implements and returns
            // void; a second candidate makes the result null, so a type with two such methods is
            // passed over.
            Method best = null;
            for (Method m : type.getMethods()) {
                if (m.getParameterCount() != 1 || m.getReturnType() != void.class) continue;
                Class<?> param = m.getParameterTypes()[0];
                if (!param.isInterface() || !param.isAssignableFrom(packetClass)) continue;
                if (best != null) return null;
                best = m;
            }
            if (best != null) best.setAccessible(true);
            return best;
        }

        /**
         * Runs init on first use, then builds a packet from level and pos and sends it over the
         * stored connection; any exception, including one from invoke, sets broken.
         */
        static void send(Object player, Object level, Object pos) {
            if (broken) return;
            try {
                if (!tried) init(player, level, pos);
                if (broken) return;
                Object connection = connectionField.get(player);
                // A null connection skips only this send and does not set broken.
                if (connection == null) return;
                sendMethod.invoke(connection, packetCtor.newInstance(level, pos));
            } catch (Throwable t) {
                broken = true;
            }
        }
    }

    // commands: one /bcip literal with subcommands
    static void registerCommands(CommandDispatcher<class_2168> d) {
        // Bare /bcip shows help. requires(isAdminSource) hides the admin subcommands, and their
        // handlers check admin again, which also tells a player source why the command failed.
        LiteralArgumentBuilder<class_2168> root = lit("bcip").executes(c -> { help(c.getSource()); return 1; });

        root.then(lit("help").executes(c -> { help(c.getSource()); return 1; }));
        root.then(lit("status").executes(c -> { status(c.getSource()); return 1; }));
        root.then(lit("roles").executes(c -> { listRoles(c.getSource()); return 1; }));
        // roles and list share a handler; so do stop and end, and reroll and shuffle.
        root.then(lit("list").executes(c -> { listRoles(c.getSource()); return 1; }));
        root.then(lit("version").executes(c -> { feedback(c.getSource(), "[BCIP] BCIP 1.0.5 (Fabric)"); return 1; }));

        // anyone can open their own picker
        root.then(lit("menu").executes(c -> {
            // Without a player behind the source, the command returns 0.
            class_3222 p = c.getSource().method_44023();
            if (p == null) return 0;
            if (!pending.containsKey(p.method_5667())) tell(p, "[BCIP] You have nothing to pick right now.");
            else promptPlayer(p);
            return 1;
        }));

        // the click target: /bcip pick <role>
        root.then(lit("pick").then(arg("role", StringArgumentType.word()).executes(c -> {
            class_3222 p = c.getSource().method_44023();
            if (p == null) return 0;
            // The word is parsed leniently, so either the label or the constant name works in any
            // case.
            Role r = Role.parse(StringArgumentType.getString(c, "role"));
            if (r == null) { tell(p, "[BCIP] Unknown role."); return 0; }
            pickRole(p, r);
            return 1;
        })));

        // With no count, doStart uses the online count; integer(2, 4) rejects any other count
        // before doStart runs.
        root.then(lit("start").requires(BcipMod::isAdminSource)
                .executes(c -> doStart(c.getSource(), 0))
                .then(arg("players", IntegerArgumentType.integer(2, 4))
                        .executes(c -> doStart(c.getSource(), IntegerArgumentType.getInteger(c, "players"))))
        );

        root.then(lit("stop").requires(BcipMod::isAdminSource).executes(c -> {
            if (!admin(c.getSource())) return 0;
            if (!sessionActive) { feedback(c.getSource(), "[BCIP] No session is running."); return 0; }
            endSession();
            broadcast("[BCIP] Session ended. Everyone is free again.");
            return 1;
        }));
        root.then(lit("end").requires(BcipMod::isAdminSource).executes(c -> {
            if (!admin(c.getSource())) return 0;
            if (!sessionActive) { feedback(c.getSource(), "[BCIP] No session is running."); return 0; }
            endSession();
            broadcast("[BCIP] Session ended. Everyone is free again.");
            return 1;
        }));

        root.then(lit("lock").requires(BcipMod::isAdminSource).executes(c -> setLocked(c.getSource(), true)));
        root.then(lit("unlock").requires(BcipMod::isAdminSource).executes(c -> setLocked(c.getSource(), false)));

        // set: give a player a role, starting a session if none is running
        root.then(lit("set").requires(BcipMod::isAdminSource)
                .then(arg("player", StringArgumentType.word())
                        .then(arg("role", StringArgumentType.word()).executes(c -> {
                            if (!admin(c.getSource())) return 0;
                            class_3222 target = byName(StringArgumentType.getString(c, "player"));
                            Role r = Role.parse(StringArgumentType.getString(c, "role"));
                            if (target == null) { feedback(c.getSource(), "[BCIP] No such player online."); return 0; }
                            if (r == null)      { feedback(c.getSource(), "[BCIP] Unknown role."); return 0; }
                            // With no session running, giving a role starts one with 2 to 4 slots
                            // from the online count but prompts nobody, so other players hold no
                            // role and are refused every pooled action.
                            if (!sessionActive) {
                                sessionActive = true;
                                sessionSize = Math.max(2, Math.min(4, online().size()));
                            }
                            // Widened so the given role falls inside the pool: setting INTERACT in
                            // a 2-slot session makes it 4 slots, which widens restrictions for
                            // everyone.
                            sessionSize = Math.max(sessionSize, minPlayersFor(r));
                            roles.put(target.method_5667(), r);
                            // The role is assigned even if another player already holds it.
                            pending.remove(target.method_5667());
                            broadcast("[BCIP] " + target.method_5820() + " was given: " + r.label);
                            return 1;
                        }))
                )
        );

        // clear: take a role back; during a session the player picks again
        root.then(lit("clear").requires(BcipMod::isAdminSource)
                .then(arg("player", StringArgumentType.word()).executes(c -> {
                    if (!admin(c.getSource())) return 0;
                    class_3222 target = byName(StringArgumentType.getString(c, "player"));
                    if (target == null) { feedback(c.getSource(), "[BCIP] No such player online."); return 0; }
                    roles.remove(target.method_5667());
                    if (sessionActive) {
                        Set<Role> free = freeRoles();
                        // As on join, an empty free set means the whole pool is offered for
                        // sharing.
                        if (free.isEmpty()) free = EnumSet.copyOf(rolesFor(sessionSize));
                        pending.put(target.method_5667(), free);
                        promptPlayer(target);
                    }
                    feedback(c.getSource(), "[BCIP] Cleared the role of " + target.method_5820() + ".");
                    return 1;
                }))
        );

        // shuffle / reroll: deal the whole table again
        root.then(lit("reroll").requires(BcipMod::isAdminSource).executes(c -> doReroll(c.getSource())));
        root.then(lit("shuffle").requires(BcipMod::isAdminSource).executes(c -> doReroll(c.getSource())));

        // reopen: bring anyone still choosing their menu back
        root.then(lit("reopen").requires(BcipMod::isAdminSource).executes(c -> {
            if (!admin(c.getSource())) return 0;
            refreshPrompts();
            feedback(c.getSource(), "[BCIP] Reopened the picker for everyone still choosing.");
            return 1;
        }));

        // With no argument, the sender toggles themselves; a source with no player, or a name
        // matching nobody online, gives null and the usage reply.
        root.then(lit("bypass").requires(BcipMod::isAdminSource)
                .executes(c -> doBypass(c.getSource(), c.getSource().method_44023()))
                .then(arg("player", StringArgumentType.word()).executes(c ->
                        doBypass(c.getSource(), byName(StringArgumentType.getString(c, "player")))))
        );

        d.register(root);
    }

    /**
     * A count of 0 means use the online count, and startSession caps it at 4: 6 online with no
     * argument gives 4 slots, while /bcip start 2 with 5 online restricts only PLACE and BREAK.
     */
    static int doStart(class_2168 src, int players) {
        if (!admin(src)) return 0;
        List<class_3222> online = online();
        if (online.size() < 2) {
            feedback(src, "[BCIP] Need at least 2 players online to start.");
            return 0;
        }
        int want = players <= 0 ? online.size() : players;
        startSession(online, want, "Session started");
        return 1;
    }

    /**
     * Only sets the flag; it takes effect through denied and the join notice while no session is
     * running.
     */
    static int setLocked(class_2168 src, boolean l) {
        if (!admin(src)) return 0;
        locked = l;
        broadcast(l ? "[BCIP] Server locked - nobody can build or fight until /bcip start." : "[BCIP] Server unlocked.");
        return 1;
    }

    /**
     * Deals roles at random to every online player without the picker. Players and deck are
     * shuffled separately, and player i gets deck[i mod deck size], so 5 players with a 4-role
     * deck give one role twice. pending is cleared, so nobody keeps an open offer.
     */
    static int doReroll(class_2168 src) {
        if (!admin(src)) return 0;
        if (!sessionActive) { feedback(src, "[BCIP] No session is running."); return 0; }
        List<class_3222> players = online();
        List<Role> deck = new ArrayList<>(rolesFor(sessionSize));
        if (deck.isEmpty()) { feedback(src, "[BCIP] No roles to hand out."); return 0; }
        // online returns a fresh list, so shuffling it leaves the server's list untouched.
        Collections.shuffle(players);
        Collections.shuffle(deck);
        roles.clear();
        pending.clear();
        // more players than roles just doubles up down the shuffled list
        for (int i = 0; i < players.size(); i++) {
            class_3222 p = players.get(i);
            Role r = deck.get(i % deck.size());
            roles.put(p.method_5667(), r);
            broadcast("[BCIP] " + p.method_5820() + " rolled: " + r.label);
        }
        return 1;
    }

    /**
     * Flips membership: a bypassed target is removed, otherwise added, and the reply names the new
     * state.
     */
    static int doBypass(class_2168 src, class_3222 target) {
        if (!admin(src)) return 0;
        if (target == null) {
            feedback(src, "[BCIP] Usage: /bcip bypass <player>");
            return 0;
        }
        UUID id = target.method_5667();
        boolean on = bypass.contains(id);
        if (on) bypass.remove(id); else bypass.add(id);
        feedback(src, "[BCIP] Bypass for " + target.method_5820() + ": " + (on ? "off" : "on"));
        return 1;
    }

    static void help(class_2168 src) {
        feedback(src, "[BCIP] /bcip status | roles | pick <role> | menu");
        feedback(src, "[BCIP] admin: start [2-4] | stop | lock | unlock | set <player> <role>");
        feedback(src, "[BCIP] admin: clear <player> | reroll | reopen | bypass [player] | version");
    }

    /**
     * A player source also sees their own role: "choosing" while in pending, otherwise "none".
     */
    static void status(class_2168 src) {
        feedback(src, "[BCIP] Session: " + (sessionActive ? "running (" + sessionSize + " roles)" : "not started"));
        feedback(src, "[BCIP] Lock: " + (locked ? "on" : "off"));
        feedback(src, "[BCIP] Online: " + online().size());
        class_3222 p = src.method_44023();
        if (p != null) {
            Role r = roles.get(p.method_5667());
            feedback(src, "[BCIP] Your role: " + (r == null
                    ? (pending.containsKey(p.method_5667()) ? "choosing" : "none")
                    : r.label));
        }
    }

    /**
     * Lists holders among online players for each pool role only; roles outside the current pool
     * are not shown.
     */
    static void listRoles(class_2168 src) {
        if (!sessionActive) {
            feedback(src, "[BCIP] No session is running.");
            return;
        }
        for (Role r : rolesFor(sessionSize)) {
            List<String> holders = new ArrayList<>();
            for (class_3222 p : online())
                if (r.equals(roles.get(p.method_5667()))) holders.add(p.method_5820());
            feedback(src, "[BCIP] " + r.label + ": "
                    + (holders.isEmpty() ? "unclaimed" : String.join(", ", holders)));
        }
    }

    /**
     * Case-insensitive match on method_5820 among online players; the first match wins, and null
     * means no match.
     */
    static class_3222 byName(String name) {
        for (class_3222 p : online())
            if (p.method_5820() != null
                    && p.method_5820().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Used by requires to decide whether the source may use the subcommand at all.
     */
    static boolean isAdminSource(class_2168 src) { return src.method_9259(2); }

    /**
     * Runs inside the handlers; on failure a player source is told why, and the handler returns 0.
     */
    static boolean admin(class_2168 src) {
        if (isAdminSource(src)) return true;
        class_3222 p = src.method_44023();
        if (p != null) tell(p, "[BCIP] You need to be an operator to do that.");
        return false;
    }

    // source-generic literal/argument factories keep the command tree terse
    static LiteralArgumentBuilder<class_2168> lit(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    static <T> RequiredArgumentBuilder<class_2168, T> arg(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * The reply text is passed as a supplier to method_9226.
     */
    static void feedback(class_2168 src, String msg) {
        src.method_9226(() -> class_2561.method_43470(msg), false);
    }

    static void tell(class_1657 p, String msg) { p.method_43496(class_2561.method_43470(msg)); }

    /**
     * Does nothing before a server is captured or after it stops.
     */
    static void broadcast(String msg) {
        if (server != null) server.method_3760().method_43514(class_2561.method_43470(msg), false);
    }
}
