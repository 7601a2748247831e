// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import standin.StandInSound;

/** Sound events, found by key through {@link Registry#SOUNDS}. */
public interface Sound extends Keyed {
    Sound ENTITY_FIREWORK_ROCKET_BLAST = new StandInSound("entity.firework_rocket.blast");
    Sound ENTITY_PLAYER_LEVELUP = new StandInSound("entity.player.levelup");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = new StandInSound("entity.experience_orb.pickup");
    Sound ENTITY_ENDERMAN_TELEPORT = new StandInSound("entity.enderman.teleport");
    Sound ENTITY_VILLAGER_NO = new StandInSound("entity.villager.no");
    Sound ENTITY_GENERIC_EXPLODE = new StandInSound("entity.generic.explode");
    Sound ENTITY_WITHER_SPAWN = new StandInSound("entity.wither.spawn");
    Sound ENTITY_ENDER_DRAGON_GROWL = new StandInSound("entity.ender_dragon.growl");
    Sound BLOCK_NOTE_BLOCK_PLING = new StandInSound("block.note_block.pling");
    Sound BLOCK_CHEST_OPEN = new StandInSound("block.chest.open");
    Sound UI_BUTTON_CLICK = new StandInSound("ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = new StandInSound("ui.toast.challenge_complete");
}
