// Stand-in for the host, a Minecraft server with Fabric Loader: loads the mod as Fabric does, then turns the
// console lines of ../shared/jobs.md into what players do.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the server and Fabric Loader for scripted input. It loads the mod's main entrypoint
 * once, registers its commands and fires the server lifecycle and player connection events. Each
 * console line then becomes a command or a player action, and the callback results are printed.
 */
public final class Main {
    private static final Object WORLD = "overworld";   // the one world; nothing here reads it
    private static final class_1268 HAND = class_1268.field_5808;
    private static final class_1269 FAIL = class_1269.field_5814;
    private static boolean initialised;                // Fabric initialises a mod once per JVM

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Starts a fresh server, plays the lines of in until "stop" or their end, then stops it. */
    public static void run(BufferedReader in) throws Exception {
        if (!initialised) { initialised = true; loadMod(); }
        MinecraftServer server = new MinecraftServer();
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        // Real Fabric passes a registry access and a registration environment to this callback.
        // Here both are null, so a mod that reads either would fail here but not on a real server.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        List<class_3222> players = server.method_3760().method_14571();
        for (String read; (read = in.readLine()) != null && !read.trim().equals("stop"); ) {
            String line = read.trim();
            String[] w = line.split(" +");
            class_3222 p = find(players, w.length > 1 && w[0].equals("quit") ? w[1] : w[0]);
            try {
                if (w[0].startsWith("/")) command(dispatcher, new class_2168(null, 4), line.substring(1));
                else if (w[0].equals("join") && w.length > 1) {
                    p = new class_3222(w[1], w.length > 2 && w[2].equals("op") ? 4 : 0);
                    players.add(p);
                    ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.networkHandler, null, server);
                } else if (w[0].equals("quit") && p != null) quit(server, p);
                else if (p != null && w.length > 1 && w[1].startsWith("/"))
                    command(dispatcher, new class_2168(p, p.permissionLevel), line.substring(w[0].length()).trim().substring(1));
                else if (p != null && w.length > 1) System.out.println(line + (act(p, w) ? ": done" : ": refused"));
                else System.out.println("unknown line: " + line);
            } catch (RuntimeException e) {
                System.out.println("bad line: " + line + " (" + e + ")");
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (class_3222 p : new ArrayList<>(players)) quit(server, p);   // a stopping server disconnects everyone
    }

    /** DISCONNECT fires while the player is still listed; then the player is removed. */
    static void quit(MinecraftServer server, class_3222 p) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.networkHandler, server);
        server.method_3760().method_14571().remove(p);
    }

    /** Reads fabric.mod.json from the class path, creates its main entrypoint and calls onInitialize(). */
    static void loadMod() throws Exception {
        String json = new String(Main.class.getResourceAsStream("/fabric.mod.json").readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        ((ModInitializer) Class.forName(m.group(1)).getDeclaredConstructor().newInstance()).onInitialize();
    }

    static class_3222 find(List<class_3222> players, String name) {
        for (class_3222 p : players) if (p.name.equals(name)) return p;
        return null;
    }

    /** Runs a command for its source; an error from the dispatcher is shown to the sender. */
    static void command(CommandDispatcher<class_2168> dispatcher, class_2168 source, String input) {
        try { dispatcher.execute(input, source); }
        catch (IllegalArgumentException e) { source.method_9226(() -> class_2561.method_43470(e.getMessage()), false); }
    }

    /** One player action: true when done, false when refused. */
    static boolean act(class_3222 p, String[] w) {
        switch (w[1]) {
            case "break": {
                class_2338 pos = pos(w);
                // Unlike a real server, this passes null for the block state and block entity, and
                // it never removes a block that is allowed to break.
                return AttackBlockCallback.EVENT.invoker().interact(p, WORLD, HAND, pos, null) != FAIL
                        && PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(WORLD, p, pos, null, null);
            }
            case "place":
            case "use":
                p.stack = new class_1799(w[1].equals("place") ? new class_1747() : null);
                class_3965 hit = new class_3965(pos(w), class_2350.valueOf(w[5].toUpperCase(Locale.ROOT)));
                return UseBlockCallback.EVENT.invoker().interact(p, WORLD, HAND, hit) != FAIL;
            case "interact": return UseEntityCallback.EVENT.invoker().interact(p, WORLD, HAND, null, null) != FAIL;
            case "attack": return AttackEntityCallback.EVENT.invoker().interact(p, WORLD, HAND, null, null) != FAIL;
            default: throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    static class_2338 pos(String[] w) {
        return new class_2338(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }
}
