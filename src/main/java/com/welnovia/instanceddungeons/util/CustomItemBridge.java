/*
 * Reads, creates and lists custom items from optional item plugins entirely through reflection, so
 * none of their classes are needed at compile time. The public methods take a cost or loot type
 * and dispatch to per-provider helpers. Those helpers either call a fixed static chain or pass a
 * list of candidate method names to the generic invoke helpers, which try the names in order.
 * Results go through unwrapToItemStack or normalizeToStringSet, so Optionals, builder objects,
 * collections and arrays end up as a plain ItemStack or an ordered set of ids. Exceptions are
 * swallowed and become null or an empty set.
 */
package com.welnovia.instanceddungeons.util;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import com.welnovia.instanceddungeons.loot.LootEntry;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Holds only static methods and no state. Every lookup resolves the class and its methods again on
 * each call, with no caching.
 */
public class CustomItemBridge {

    /**
     * Null or air stacks return null before any reflection runs. Types without a provider, such as
     * VANILLA, also return null. This overload must stay in step with the LootEntry.LootSource one
     * below.
     */
    public static String getCustomIdFromItem(InstancedDungeonsPlugin plugin, ItemStack item, DungeonCost.CostType type) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        return switch (type) {
            case ITEMSADDER -> readItemsAdderId(item);
            case ORAXEN -> readOraxenId(plugin, item);
            case NEXO -> readNexoId(plugin, item);
            case MYTHIC_ITEM -> readMythicItemId(plugin, item);
            default -> null;
        };
    }

    /**
     * Same guard and dispatch as the CostType overload, keyed by LootSource instead.
     */
    public static String getCustomIdFromItem(InstancedDungeonsPlugin plugin, ItemStack item, LootEntry.LootSource type) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        return switch (type) {
            case ITEMSADDER -> readItemsAdderId(item);
            case ORAXEN -> readOraxenId(plugin, item);
            case NEXO -> readNexoId(plugin, item);
            case MYTHIC_ITEM -> readMythicItemId(plugin, item);
            default -> null;
        };
    }

    /**
     * There is no null check on itemId, so it goes straight to the provider call. A failure there
     * comes back as null, because each helper catches its own exceptions.
     */
    public static ItemStack createItem(InstancedDungeonsPlugin plugin, DungeonCost.CostType type, String itemId, int amount) {
        return switch (type) {
            case ITEMSADDER -> createItemsAdderItem(itemId, amount);
            case ORAXEN -> createOraxenItem(plugin, itemId, amount);
            case NEXO -> createNexoItem(plugin, itemId, amount);
            case MYTHIC_ITEM -> createMythicItem(plugin, itemId, amount);
            default -> null;
        };
    }

    /**
     * The loot-side twin of the CostType overload. ItemUtils.generateLootItems calls this one and
     * treats null as no drop.
     */
    public static ItemStack createItem(InstancedDungeonsPlugin plugin, LootEntry.LootSource type, String itemId, int amount) {
        return switch (type) {
            case ITEMSADDER -> createItemsAdderItem(itemId, amount);
            case ORAXEN -> createOraxenItem(plugin, itemId, amount);
            case NEXO -> createNexoItem(plugin, itemId, amount);
            case MYTHIC_ITEM -> createMythicItem(plugin, itemId, amount);
            default -> null;
        };
    }

    /**
     * Unsupported types get a fresh empty set rather than null, so callers can iterate the result
     * directly.
     */
    public static Set<String> getRegisteredIds(InstancedDungeonsPlugin plugin, DungeonCost.CostType type) {
        return switch (type) {
            case ITEMSADDER -> getItemsAdderIds();
            case ORAXEN -> getOraxenIds(plugin);
            case NEXO -> getNexoIds(plugin);
            case MYTHIC_ITEM -> getMythicItemIds(plugin);
            default -> new LinkedHashSet<>();
        };
    }

    public static Set<String> getRegisteredIds(InstancedDungeonsPlugin plugin, LootEntry.LootSource type) {
        return switch (type) {
            case ITEMSADDER -> getItemsAdderIds();
            case ORAXEN -> getOraxenIds(plugin);
            case NEXO -> getNexoIds(plugin);
            case MYTHIC_ITEM -> getMythicItemIds(plugin);
            default -> new LinkedHashSet<>();
        };
    }

    /**
     * Resolves the name against CostType only, upper-cased with Locale.ROOT so the server's
     * default locale cannot change the mapping. For example, "nexo" becomes NEXO. A null name, or
     * one with no matching constant, yields an empty set.
     */
    public static Set<String> getRegisteredIds(InstancedDungeonsPlugin plugin, String providerName) {
        if (providerName == null) {
            return new LinkedHashSet<>();
        }
        try {
            return getRegisteredIds(plugin, DungeonCost.CostType.valueOf(providerName.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return new LinkedHashSet<>();
        }
    }

    /**
     * Unlike the other providers, there is no enabled check here. If CustomStack is not on the
     * classpath, Class.forName throws and the catch returns null. A null result from the static
     * byItemStack call is passed on as null.
     */
    private static String readItemsAdderId(ItemStack item) {
        try {
            Class<?> customStackType = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method byItemStack = customStackType.getMethod("byItemStack", ItemStack.class);
            Object customStack = byItemStack.invoke(null, item);
            if (customStack == null) {
                return null;
            }

            Method getId = customStack.getClass().getMethod("getId");
            Object result = getId.invoke(customStack);
            return result == null ? null : String.valueOf(result);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up the registered stack by id through CustomStack.getInstance. unwrapToItemStack then
     * clones the getItemStack result, so setAmount changes only the copy handed back.
     */
    private static ItemStack createItemsAdderItem(String itemId, int amount) {
        try {
            Class<?> customStackType = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getInstance = customStackType.getMethod("getInstance", String.class);
            Object customStack = getInstance.invoke(null, itemId);
            if (customStack == null) {
                return null;
            }

            Method getItemStack = customStack.getClass().getMethod("getItemStack");
            Object result = getItemStack.invoke(customStack);
            ItemStack itemStack = unwrapToItemStack(result);
            if (itemStack != null) {
                itemStack.setAmount(amount);
            }
            return itemStack;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Whatever getNamespacedIdsInRegistry returns is flattened by normalizeToStringSet. Any
     * reflective failure gives an empty set.
     */
    private static Set<String> getItemsAdderIds() {
        try {
            Class<?> customStackType = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getNamespacedIdsInRegistry = customStackType.getMethod("getNamespacedIdsInRegistry");
            Object result = getNamespacedIdsInRegistry.invoke(null);
            return normalizeToStringSet(result);
        } catch (Exception ignored) {
            return new LinkedHashSet<>();
        }
    }

    /**
     * The plugin's enabled flag is checked before any reflection. The candidate names are tried in
     * the listed order, so getIdByItem wins when it exists and returns a non-blank id.
     */
    private static String readOraxenId(InstancedDungeonsPlugin plugin, ItemStack item) {
        if (!plugin.isOraxenEnabled()) {
            return null;
        }
        return invokeSingleItemIdMethod(
                "io.th0rgal.oraxen.api.OraxenItems",
                item,
                "getIdByItem",
                "idFromItem",
                "getItemIdByItem",
                "getIdFromItem");
    }

    /**
     * Only the first candidate found with a single String parameter is called. Its raw result may
     * be a stack, an Optional or a builder; unwrapToItemStack resolves it, and the amount is
     * applied to that clone.
     */
    private static ItemStack createOraxenItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isOraxenEnabled()) {
            return null;
        }
        Object result = invokeStaticSingleStringMethod(
                "io.th0rgal.oraxen.api.OraxenItems",
                itemId,
                "getItemById",
                "getOptionalItemById",
                "itemFromId");
        ItemStack itemStack = unwrapToItemStack(result);
        if (itemStack != null) {
            itemStack.setAmount(amount);
        }
        return itemStack;
    }

    /**
     * Lists registered ids through the first zero-argument method present, with names taken in the
     * order given.
     */
    private static Set<String> getOraxenIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isOraxenEnabled()) {
            return new LinkedHashSet<>();
        }
        Object result = invokeStaticNoArgMethod(
                "io.th0rgal.oraxen.api.OraxenItems",
                "getItemNames",
                "getItemIDs",
                "getItemIds",
                "itemNames");
        return normalizeToStringSet(result);
    }

    /**
     * Same shape as the OraxenItems reader, but against NexoItems and with idFromItem tried first.
     */
    private static String readNexoId(InstancedDungeonsPlugin plugin, ItemStack item) {
        if (!plugin.isNexoEnabled()) {
            return null;
        }
        return invokeSingleItemIdMethod(
                "com.nexomc.nexo.api.NexoItems",
                item,
                "idFromItem",
                "getIdByItem",
                "itemIdFromItem",
                "getIdFromItem");
    }

    /**
     * Mirrors createOraxenItem. The amount is applied as given, with no lower clamp, unlike the
     * MythicMobs path.
     */
    private static ItemStack createNexoItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isNexoEnabled()) {
            return null;
        }
        Object result = invokeStaticSingleStringMethod(
                "com.nexomc.nexo.api.NexoItems",
                itemId,
                "itemFromId",
                "getItemById",
                "getItemStack",
                "fromId");
        ItemStack itemStack = unwrapToItemStack(result);
        if (itemStack != null) {
            itemStack.setAmount(amount);
        }
        return itemStack;
    }

    private static Set<String> getNexoIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isNexoEnabled()) {
            return new LinkedHashSet<>();
        }
        Object result = invokeStaticNoArgMethod(
                "com.nexomc.nexo.api.NexoItems",
                "itemNames",
                "getItemNames",
                "getItemIds",
                "getItemIDs");
        return normalizeToStringSet(result);
    }

    /**
     * Walks MythicBukkit.inst(), then getItemManager(), then asks isMythicItem. Only a Boolean
     * true lets getMythicTypeFromItem run, and a null or blank type name becomes null.
     */
    private static String readMythicItemId(InstancedDungeonsPlugin plugin, ItemStack item) {
        if (!plugin.isMythicMobsEnabled()) {
            return null;
        }

        try {
            Object instance = invokeStaticNoArgMethod("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (instance == null) {
                return null;
            }

            Method getItemManager = instance.getClass().getMethod("getItemManager");
            Object itemManager = getItemManager.invoke(instance);
            if (itemManager == null) {
                return null;
            }

            Method isMythicItem = itemManager.getClass().getMethod("isMythicItem", ItemStack.class);
            Object isMythic = isMythicItem.invoke(itemManager, item);
            // A null or non-Boolean result is treated the same as false.
            if (!(isMythic instanceof Boolean mythicFlag) || !mythicFlag) {
                return null;
            }

            Method getMythicTypeFromItem = itemManager.getClass().getMethod("getMythicTypeFromItem", ItemStack.class);
            Object result = getMythicTypeFromItem.invoke(itemManager, item);
            return result == null || String.valueOf(result).isBlank() ? null : String.valueOf(result);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The item manager's getItem may return either an Optional or the item object itself, and both
     * forms are accepted. The generated stack is then converted into a Bukkit ItemStack.
     */
    private static ItemStack createMythicItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isMythicMobsEnabled()) {
            return null;
        }

        try {
            Object instance = invokeStaticNoArgMethod("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (instance == null) {
                return null;
            }

            Object itemManager = instance.getClass().getMethod("getItemManager").invoke(instance);
            if (itemManager == null) {
                return null;
            }

            Method getItem = itemManager.getClass().getMethod("getItem", String.class);
            Object itemOpt = getItem.invoke(itemManager, itemId);
            Object mythicItem = itemOpt instanceof Optional<?> opt ? opt.orElse(null) : itemOpt;
            if (mythicItem == null) {
                return null;
            }

            Method generateItemStack = mythicItem.getClass().getMethod("generateItemStack", int.class);
            // The amount is clamped to at least 1 here and again after adapting, so a requested 0
            // yields a stack of 1.
            Object abstractStack = generateItemStack.invoke(mythicItem, Math.max(1, amount));
            Class<?> bukkitAdapter = Class.forName("io.lumine.mythic.bukkit.BukkitAdapter");
            // BukkitAdapter is searched for any one-argument adapt overload whose parameter
            // accepts the generated stack's runtime class. getMethods has no fixed order, so the
            // first overload that unwraps to an ItemStack is the one used.
            for (Method method : bukkitAdapter.getMethods()) {
                if (!method.getName().equals("adapt")
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isAssignableFrom(abstractStack.getClass())) {
                    continue;
                }

                Object adapted = method.invoke(null, abstractStack);
                ItemStack itemStack = unwrapToItemStack(adapted);
                if (itemStack != null) {
                    itemStack.setAmount(Math.max(1, amount));
                    return itemStack;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        // Reached when no adapt overload produced a stack.
        return null;
    }

    /**
     * Uses the same inst and getItemManager chain as the reader, ending in getItemNames.
     */
    private static Set<String> getMythicItemIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isMythicMobsEnabled()) {
            return new LinkedHashSet<>();
        }

        try {
            Object instance = invokeStaticNoArgMethod("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (instance == null) {
                return new LinkedHashSet<>();
            }

            Object itemManager = instance.getClass().getMethod("getItemManager").invoke(instance);
            if (itemManager == null) {
                return new LinkedHashSet<>();
            }

            Method getItemNames = itemManager.getClass().getMethod("getItemNames");
            Object result = getItemNames.invoke(itemManager);
            return normalizeToStringSet(result);
        } catch (Exception ignored) {
            return new LinkedHashSet<>();
        }
    }

    /**
     * Tries each name in turn, and for each name every public method with one parameter of type
     * ItemStack or a subtype. Methods are invoked with a null receiver, so only static ones can
     * succeed. A non-blank String, or an Optional holding a non-blank value, ends the search; any
     * other result moves on to the next overload or name. Any exception aborts the whole search
     * with null.
     */
    private static String invokeSingleItemIdMethod(String className, ItemStack item, String... methodNames) {
        try {
            Class<?> type = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                        continue;
                    }
                    Class<?> paramType = method.getParameterTypes()[0];
                    if (!ItemStack.class.isAssignableFrom(paramType)) {
                        continue;
                    }

                    Object result = method.invoke(null, item);
                    if (result instanceof String id && !id.isBlank()) {
                        return id;
                    }
                    if (result instanceof Optional<?> optional) {
                        Object value = optional.orElse(null);
                        if (value != null && !String.valueOf(value).isBlank()) {
                            return String.valueOf(value);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Unlike the id reader, this returns immediately from the first matching method with exactly
     * one String parameter, even if its result is null. Later names are tried only when no such
     * method exists.
     */
    private static Object invokeStaticSingleStringMethod(String className, String value, String... methodNames) {
        try {
            Class<?> type = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                        continue;
                    }
                    if (String.class.equals(method.getParameterTypes()[0])) {
                        return method.invoke(null, value);
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Returns the result of the first zero-argument method found for the earliest listed name that
     * exists. It is also called with a single name to reach MythicBukkit.inst().
     */
    private static Object invokeStaticNoArgMethod(String className, String... methodNames) {
        try {
            Class<?> type = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                        continue;
                    }
                    return method.invoke(null);
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Reduces a provider result to an ItemStack recursively. A stack is cloned, an Optional is
     * opened, and any other object is probed for a no-argument builder method whose result is
     * unwrapped again. Returns null when nothing yields a stack.
     */
    private static ItemStack unwrapToItemStack(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ItemStack itemStack) {
            // Cloning keeps later setAmount calls from touching the provider's own stack.
            return itemStack.clone();
        }
        if (value instanceof Optional<?> optional) {
            return unwrapToItemStack(optional.orElse(null));
        }

        // Names are tried in this order, and the first one that unwraps to a non-null stack is
        // used.
        for (String methodName : new String[] {"build", "buildItem", "toItemStack", "getItemStack"}) {
            // getMethod throws when a name is absent, and the next name is tried.
            try {
                Method method = value.getClass().getMethod(methodName);
                if (method.getParameterCount() != 0) {
                    continue;
                }
                Object result = method.invoke(value);
                ItemStack unwrapped = unwrapToItemStack(result);
                if (unwrapped != null) {
                    return unwrapped;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Flattens an id listing into an insertion-ordered set of trimmed, non-empty strings, with
     * duplicates collapsing. For example, ["a", " a ", null, ""] gives {"a"}.
     */
    private static Set<String> normalizeToStringSet(Object value) {
        Set<String> ids = new LinkedHashSet<>();
        if (value == null) {
            return ids;
        }

        if (value instanceof Optional<?> optional) {
            return normalizeToStringSet(optional.orElse(null));
        }

        if (value instanceof Collection<?> collection) {
            for (Object entry : collection) {
                if (entry == null) {
                    continue;
                }
                String id = String.valueOf(entry).trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
            return ids;
        }

        if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            for (Object entry : array) {
                if (entry == null) {
                    continue;
                }
                String id = String.valueOf(entry).trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
            return ids;
        }

        // Any other non-null value counts as a single id through its string form.
        String single = String.valueOf(value).trim();
        if (!single.isEmpty()) {
            ids.add(single);
        }
        return ids;
    }
}
