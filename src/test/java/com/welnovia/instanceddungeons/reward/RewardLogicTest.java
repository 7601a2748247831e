/*
 * Checks that RewardLogic.fromSection reads delivery and recipients from reward-logic, each key on
 * its own, taking the fallback's value for a key it cannot parse. It also checks which delivery
 * and recipient pairs isValidCombination accepts.
 */
package com.welnovia.instanceddungeons.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RewardLogicTest {

    @Test
    void eachKeyFallsBackOnItsOwnAndOnlyValidPairsPass() {
        YamlConfiguration boss = new YamlConfiguration();
        // Padded lower-case text still parses to INVENTORY, so the value is trimmed and matched
        // without regard to case.
        boss.set("reward-logic.delivery", " inventory ");
        // "nobody" matches no recipient value, so recipients falls back to groundShared's
        // PARTY_SHARED while delivery keeps its own INVENTORY.
        boss.set("reward-logic.recipients", "nobody");
        RewardLogic logic = RewardLogic.fromSection(boss, RewardLogic.groundShared());

        assertEquals(RewardDelivery.INVENTORY, logic.getDelivery());
        assertEquals(RewardRecipients.PARTY_SHARED, logic.getRecipients());
        // INVENTORY with PARTY_SHARED is refused. Below, GROUND with KILLER is refused and GROUND
        // with EVERY_ALIVE is accepted.
        assertFalse(logic.isValidCombination());
        assertTrue(RewardLogic.groundShared().isValidCombination());
        assertFalse(new RewardLogic(RewardDelivery.GROUND, RewardRecipients.KILLER).isValidCombination());
        assertTrue(new RewardLogic(RewardDelivery.GROUND, RewardRecipients.EVERY_ALIVE).isValidCombination());
    }
}
