package com.welnovia.instanceddungeons;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PluginStartTest extends PluginHarness {

    @Test
    void enablesAndAnswersHelp() {
        assertTrue(plugin.isEnabled());
        assertNotNull(server.getPluginCommand("dungeon"));
        StandInPlayer admin = join("Admin", true);
        server.playerCommand(admin, "/dungeon help");
        System.out.println(chat(admin));
        assertTrue(chat(admin).contains("dungeon"));
    }
}
