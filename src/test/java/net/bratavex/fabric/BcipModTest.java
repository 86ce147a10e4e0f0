/*
 * Runs the mod end to end by feeding scripted console lines to the server host and checking the
 * standard output it captured. Lines are handed out one at a time by an overridden readLine, so a
 * click line can be turned into the command of a button that earlier lines already printed into
 * the same buffer. Standard output is swapped for that buffer during one run and put back
 * afterwards, so each run call gets its own transcript. The helpers then search that text for
 * substrings, count how often a substring occurs, or pull out whole picker lines for one player.
 */
package net.bratavex.fabric;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each test starts a fresh server through the console host, plays console lines and reads what it printed. */
class BcipModTest {

    /** "NAME click Role" sends the command of the last [Role] button shown to NAME, as a client does on a click. */
    static String run(String... lines) throws Exception {
        // Gets every line printed during the run; click reads this same buffer while the run is
        // still going, so buttons printed by earlier lines are visible to later ones.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Iterator<String> it = List.of(lines).iterator();
        PrintStream old = System.out;
        // Written as UTF-8 here and decoded as UTF-8 both in click and at the end, so the two
        // sides agree on every character.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // The null reader underneath is never read, because readLine is overridden; once the
            // lines run out it returns null, the usual BufferedReader end-of-input signal.
            Main.run(new BufferedReader(Reader.nullReader()) {
                @Override
                public String readLine() { return it.hasNext() ? click(buf, it.next()) : null; }
            });
        } finally {
            // Done in finally so that a run that throws still puts the real stream back and later
            // tests do not print into a stale buffer.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    static String click(ByteArrayOutputStream out, String line) {
        Matcher m = Pattern.compile("(\\w+) click (\\w+)").matcher(line);
        // Any line not of the form NAME click ROLE, such as join lines or plain commands, is
        // passed on unchanged.
        if (!m.matches()) return line;
        // Looks for a printed line with [NAME] and, further along, [ROLE] (/command); find keeps
        // going, so the last match (the newest picker) wins. For example, with "[bob] [BCIP] Pick
        // your role: [Place] (/bcip pick place) [Break] (/bcip pick break)" in the buffer, "bob
        // click Place" becomes "bob /bcip pick place". Since . does not cross line breaks, the
        // name and the button must be on one printed line.
        Matcher button = Pattern.compile("\\[" + m.group(1) + "\\] .*\\[" + m.group(2) + "\\] \\((/[^)]+)\\)")
                .matcher(out.toString(StandardCharsets.UTF_8));
        // Kept when no button matches, so the line becomes "bob (no button)" instead of an
        // exception in the middle of the run.
        String command = "(no button)";
        while (button.find()) command = button.group(1);
        return m.group(1) + " " + command;
    }

    /** alice (op) and bob online, and a session started. */
    static String session(String... lines) throws Exception {
        // Two players is the least that start accepts, so a default session has two roles, Place
        // and Break.
        List<String> all = new ArrayList<>(List.of("join alice op", "join bob", "/bcip start"));
        all.addAll(List.of(lines));
        return run(all.toArray(new String[0]));
    }

    static void has(String out, String... parts) {
        // The message is a supplier, so the full transcript is only built when an assertion fails.
        for (String p : parts) assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
    }

    static void lacks(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), () -> "unexpected: " + p + "\n" + out);
    }

    /**
     * Pattern.quote is needed because the parts contain [ and ]. The limit of -1 keeps trailing
     * empty pieces, so a match at the very end still counts; for example, "a-b-" split on "-"
     * gives three pieces, which is two matches.
     */
    static int count(String out, String part) { return out.split(Pattern.quote(part), -1).length - 1; }

    static List<String> pickers(String out, String name) {
        List<String> found = new ArrayList<>();
        // Keeps print order, so get(0) is the first offer and later entries are pickers sent
        // again.
        for (String l : out.split("\n")) if (l.startsWith("[" + name + "] [BCIP] Pick your role:")) found.add(l);
        return found;
    }

    @Test
    void loadRegistersCommandsThenStartsServer() throws Exception {
        has(run("/bcip version"), "[console] [BCIP] BCIP 1.0.5 (Fabric)");
        // a broadcast before anyone joins reaches the server only through SERVER_STARTED
        has(run("/bcip lock"), "[all] [BCIP] Server locked");
    }

    @Test
    void helpPrintsThreeLines() throws Exception {
        for (String command : new String[] {"/bcip", "/bcip help"})
            has(run(command), "[console] [BCIP] /bcip status | roles | pick <role> | menu",
                    "[console] [BCIP] admin: start [2-4] | stop", "[console] [BCIP] admin: clear <player> | reroll");
    }

    @Test
    void statusShowsSessionLockOnlineAndRole() throws Exception {
        // Bob checks status three times: alone before start (Online 1, role none), after start
        // with two players (2 roles, choosing), and after clicking Place.
        String out = run("join bob", "bob /bcip status", "join alice op", "/bcip start", "bob /bcip status",
                "bob click Place", "bob /bcip status");
        has(out, "[bob] [BCIP] Session: not started", "[bob] [BCIP] Lock: off", "[bob] [BCIP] Online: 1",
                "[bob] [BCIP] Your role: none", "[bob] [BCIP] Session: running (2 roles)", "[bob] [BCIP] Online: 2",
                "[bob] [BCIP] Your role: choosing", "[bob] [BCIP] Your role: Place");
    }

    @Test
    void rolesListsHoldersOrUnclaimed() throws Exception {
        String out = run("/bcip roles", "join alice op", "join bob", "/bcip start", "bob click Place", "/bcip list");
        has(out, "[console] [BCIP] No session is running.", "[console] [BCIP] Place: bob", "[console] [BCIP] Break: unclaimed");
    }

    @Test
    void startSendsEveryonePickerButtons() throws Exception {
        String out = session();
        has(out, "[all] [BCIP] Session started - 2 players, pick your role!");
        for (String name : new String[] {"alice", "bob"}) {
            String picker = pickers(out, name).get(0);
            has(picker, "[Place] (/bcip pick place)", "[Break] (/bcip pick break)");
            lacks(picker, "Combat", "Interact");
        }
    }

    @Test
    void poolGrowsWithSlotCount() throws Exception {
        // Player d gets one picker per start: three slots add Combat but not Interact, and four
        // slots offer all four roles.
        List<String> offers = pickers(run("join a op", "join b", "join c", "join d", "/bcip start 3", "/bcip start 4"), "d");
        has(offers.get(0), "[Combat]");
        lacks(offers.get(0), "[Interact]");
        has(offers.get(1), "[Break]", "[Place]", "[Combat]", "[Interact]");
    }

    @Test
    void pickIsBroadcastAndLeavesOtherOffers() throws Exception {
        String out = session("bob click Place");
        has(out, "[all] [BCIP] bob chose: Place");
        List<String> alice = pickers(out, "alice");
        // Alice gets her first picker and one sent again after bob's pick, and that second one
        // must no longer list Place.
        assertEquals(2, alice.size());
        lacks(alice.get(1), "[Place]");
    }

    @Test
    void takenRoleIsRefusedWhileOthersAreFreeThenShared() throws Exception {
        String out = session("/bcip set alice place", "bob /bcip pick place");
        has(out, "[bob] [BCIP] Someone already took Place.");
        lacks(pickers(out, "bob").get(1), "[Place]");

        // Three players for two roles: carol cannot take Place while Break is free, and gets no
        // taken message either; once bob takes Break, she can share it.
        out = run("join alice op", "join bob", "join carol", "/bcip start 2", "alice click Place",
                "carol /bcip pick place", "bob click Break", "carol click Break");
        lacks(out, "carol chose: Place", "Someone already took");
        has(out, "[all] [BCIP] carol chose: Break");
    }

    @Test
    void menuSendsPickerAgainOrSaysNothingToPick() throws Exception {
        String out = session("bob /bcip menu", "bob click Place", "bob /bcip menu");
        assertEquals(2, pickers(out, "bob").size());
        has(out, "[all] [BCIP] bob chose: Place", "[bob] [BCIP] You have nothing to pick right now.");
    }

    @Test
    void enforcementRefusesWhatTheRoleDoesNotAllow() throws Exception {
        // A refused place or use sends updates for the clicked block and its neighbour on the
        // clicked face: 7 7 7 east gives 8 7 7, and 5 5 5 north gives 5 5 4.
        String out = run("join alice op", "join bob", "/bcip start 4", "bob click Place", "alice click Break",
                "alice break 1 64 1", "bob place 1 64 1 up", "bob break 1 64 1", "bob use 5 5 5 north",
                "bob interact", "bob attack", "alice place 7 7 7 east");
        has(out, "alice break 1 64 1: done", "bob place 1 64 1 up: done", "bob break 1 64 1: refused",
                "bob use 5 5 5 north: refused", "bob interact: refused", "bob attack: refused",
                "[bob] [BCIP] You don't have the Break role.", "[bob] block update 1 64 1",
                "[bob] block update 5 5 5", "[bob] block update 5 5 4",
                "alice place 7 7 7 east: refused", "[alice] [BCIP] You don't have the Place role.",
                "[alice] block update 7 7 7", "[alice] block update 8 7 7");
        // Bob is refused four times in a row but warned once, because warnings are throttled.
        assertEquals(1, count(out, "[bob] [BCIP] You don't have"), "one warning per 1500 ms");
    }

    @Test
    void rolesOutsideThePoolAreNotRestricted() throws Exception {
        // With two slots, Combat and Interact are outside the pool, so nobody is limited in those
        // actions.
        has(session("bob click Place", "bob interact", "bob attack", "bob use 1 1 1 up"),
                "bob interact: done", "bob attack: done", "bob use 1 1 1 up: done");
    }

    @Test
    void lockRefusesNonOpsWithoutSession() throws Exception {
        String out = run("join alice op", "/bcip lock", "join bob", "bob break 1 1 1", "alice break 1 1 1",
                "/bcip unlock", "bob break 2 2 2");
        assertEquals(2, count(out, "[bob] [BCIP] The server is locked until an admin runs /bcip start."), "on join, then as a warning");
        has(out, "[all] [BCIP] Server locked - nobody can build or fight until /bcip start.", "bob break 1 1 1: refused",
                "alice break 1 1 1: done", "[all] [BCIP] Server unlocked.", "bob break 2 2 2: done");
    }

    @Test
    void stopAndEndEndTheSession() throws Exception {
        String out = session("/bcip stop", "/bcip end", "/bcip start", "/bcip end", "bob break 1 1 1");
        assertEquals(2, count(out, "[all] [BCIP] Session ended. Everyone is free again."));
        has(out, "[console] [BCIP] No session is running.", "bob break 1 1 1: done");
    }

    @Test
    void setGivesRoleAndRaisesSlots() throws Exception {
        // Setting the fourth role, Interact, raises the session to four slots without sending any
        // picker.
        String out = run("join alice op", "join bob", "/bcip set bob interact", "/bcip status", "bob interact",
                "bob break 1 1 1");
        has(out, "[all] [BCIP] bob was given: Interact", "[console] [BCIP] Session: running (4 roles)",
                "bob interact: done", "bob break 1 1 1: refused");
        lacks(out, "Pick your role");
    }

    @Test
    void commandErrorsAreReported() throws Exception {
        String out = run("join alice op", "/bcip start", "join bob", "/bcip start 5", "/bcip set carl place",
                "/bcip set bob fly", "bob /bcip pick fly");
        // The range message comes from the integer argument of start, not from the mod.
        has(out, "[console] [BCIP] Need at least 2 players online to start.", "[console] Number must be from 2 to 4",
                "[console] [BCIP] No such player online.", "[console] [BCIP] Unknown role.", "[bob] [BCIP] Unknown role.");
        lacks(out, "Session started");
    }

    @Test
    void clearOffersTheRolesAgain() throws Exception {
        String out = session("bob click Place", "/bcip clear bob", "bob click Place");
        has(out, "[console] [BCIP] Cleared the role of bob.");
        assertEquals(2, count(out, "bob chose: Place"));
    }

    @Test
    void rerollDealsThePoolToEveryone() throws Exception {
        String out = run("/bcip reroll", "join alice op", "join bob", "join carol", "/bcip start 2", "/bcip shuffle");
        has(out, "[console] [BCIP] No session is running.", "alice rolled: ", "bob rolled: ", "carol rolled: ",
                "rolled: Place", "rolled: Break");
    }

    @Test
    void reopenSendsPickersToThoseChoosing() throws Exception {
        String out = session("bob click Place", "/bcip reopen");
        has(out, "[console] [BCIP] Reopened the picker for everyone still choosing.");
        // Alice, who is still choosing, gets three pickers: the one from start, the one sent after
        // bob's pick and the one from reopen. Bob's single picker shows he is skipped once he has
        // a role.
        assertEquals(3, pickers(out, "alice").size());
        assertEquals(1, pickers(out, "bob").size());
    }

    @Test
    void bypassWinsOverLockAndSession() throws Exception {
        String out = run("/bcip bypass", "join alice op", "join bob", "/bcip lock", "alice /bcip bypass bob",
                "bob break 1 1 1", "/bcip start", "bob break 2 2 2", "alice /bcip bypass bob", "bob break 3 3 3");
        has(out, "[console] [BCIP] Usage: /bcip bypass <player>", "[alice] [BCIP] Bypass for bob: on",
                "bob break 1 1 1: done", "bob break 2 2 2: done", "[alice] [BCIP] Bypass for bob: off",
                "bob break 3 3 3: refused");
    }

    @Test
    void joinDuringSessionGrowsSlotsOrSharesRoles() throws Exception {
        has(session("join carol", "carol click Combat"), "[all] [BCIP] carol chose: Combat");
        String out = run("join a op", "join b", "join c", "join d", "/bcip start", "a /bcip pick break",
                "b /bcip pick place", "c /bcip pick combat", "d /bcip pick interact", "join e", "e click Place");
        has(out, "[e] [BCIP] All roles are taken - pick one to share.", "[all] [BCIP] e chose: Place");
    }

    @Test
    void quitRestartsPickingOrPauses() throws Exception {
        // Three players drop to two, so picking starts again; one player left pauses the session.
        has(run("join alice op", "join bob", "join carol", "/bcip start", "quit carol", "quit bob"),
                "[all] [BCIP] A player left, picking roles again - 2 players, pick your role!",
                "[all] [BCIP] Not enough players left - session paused.");
    }

    @Test
    void serverStopClearsSessionAndLock() throws Exception {
        run("join alice op", "join bob", "/bcip lock", "/bcip start");
        // The second run starts from a fresh server, so the lock and session from the first run
        // must not carry over.
        has(run("join bob", "bob break 1 1 1", "bob /bcip status"), "bob break 1 1 1: done",
                "[bob] [BCIP] Session: not started", "[bob] [BCIP] Lock: off");
    }

    @Test
    void nonOpsDoNotSeeAdminCommands() throws Exception {
        String out = run("join alice", "join bob", "bob /bcip start", "bob /bcip lock");
        has(out, "[bob] Unknown command: bcip start", "[bob] Unknown command: bcip lock");
        lacks(out, "Session started", "Server locked");
    }
}
