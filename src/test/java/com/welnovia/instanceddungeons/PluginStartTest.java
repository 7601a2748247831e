/*
 * Boots the plugin through the harness and checks two things. The first test checks that enabling
 * it logs no SEVERE records, registers the dungeon command, and answers help with admin lines only
 * for an op. The second checks that the plugin's event listeners react when a player who is
 * editing quits. One handler is attached to the server and plugin loggers for the whole class, and
 * it copies each SEVERE-or-worse record into a shared list that the first test requires to be
 * empty.
 */
package com.welnovia.instanceddungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class PluginStartTest extends PluginHarness {

    /**
     * Copy-on-write so records can be appended from any thread while a test reads the list; it is
     * static and never cleared, so it gathers records from every test in this class run so far.
     */
    private static final List<String> ERRORS = new CopyOnWriteArrayList<>();
    private static final List<Logger> LOGGERS = List.of(StandInServer.logger("Server"), StandInServer.logger("InstancedDungeons"));
    private static final Handler CAPTURE = new Handler() {
        public void publish(LogRecord record) {
            // Compares numeric level values, so SEVERE and any level above it are kept while
            // WARNING and below are dropped.
            if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                ERRORS.add(record.getMessage() + " " + record.getThrown());
            }
        }
        public void flush() { }
        public void close() { }
    };

    @BeforeAll
    static void captureErrors() {
        // Attached once before any test, so the server startup that the harness runs before each
        // test is covered too.
        LOGGERS.forEach(logger -> logger.addHandler(CAPTURE));
    }

    @AfterAll
    static void releaseErrors() {
        LOGGERS.forEach(logger -> logger.removeHandler(CAPTURE));
    }

    @Test
    void enablesAndAnswersHelp() {
        assertTrue(plugin.isEnabled());
        assertTrue(ERRORS.isEmpty(), ERRORS.toString());
        assertNotNull(server.getPluginCommand("dungeon"));
        StandInPlayer admin = join("Admin", true);
        server.playerCommand(admin, "/dungeon help");
        assertTrue(chat(admin).contains("Admin Commands:") && chat(admin).contains("/dungeon create <id>"));
        StandInPlayer player = join("Player", false);
        // With no arguments, /dg is expected to answer like /dungeon help, giving a non-op the
        // player lines without the admin section.
        server.playerCommand(player, "/dg");
        assertTrue(chat(player).contains("/dungeon open <id>") && !chat(player).contains("Admin Commands"));
    }

    @Test
    void listenersAreRegistered() {
        StandInPlayer admin = join("Admin", true);
        // The console creates the dungeon so the admin's chat stays empty; the admin then enters
        // editor mode, which the quit must undo.
        server.dispatchCommand(server.getConsoleSender(), "dungeon create crypt world boss");
        server.playerCommand(admin, "/dungeon edit crypt");
        // The quit is the point where a registered listener has to put the admin back in survival
        // and end the editing session; without listeners, both assertions below fail.
        server.quit(admin);
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
        assertFalse(plugin.getDungeonManager().isEditing(admin.getUniqueId().toString()));
    }
}
