/*
 * Maps Bukkit item stacks to custom-item ids, and ids back to stacks, for several external item
 * providers that are reached only through reflection, so no provider class has to be present when
 * this code loads. The public methods switch on an ItemProvider or LootSource constant and send
 * the call to a helper for that provider. Three of the four provider paths first check the
 * plugin's enabled flag for that provider. The helpers find classes and static methods by name,
 * trying several candidate names in order, and unwrap Optionals and builder-like results through
 * toItemStack and toStringSet. Any reflective failure becomes null or an empty set rather than an
 * exception.
 */
package com.welnovia.instanceddungeons.registry;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.ItemSource.ItemProvider;
import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class CustomItemResolver {

    /**
     * Null or air stacks return null before any reflection runs, and constants other than the four
     * handled providers also give null. This routing matches the LootSource overload, so the two
     * must be changed together.
     */
    public static String getItemId(InstancedDungeonsPlugin plugin, ItemStack stack, ItemProvider source) {
        if (stack == null || stack.getType().isAir()) return null;
        return switch (source) {
            case ITEMSADDER -> getItemsAdderId(stack);
            case ORAXEN -> getOraxenId(plugin, stack);
            case NEXO -> getNexoId(plugin, stack);
            case MYTHIC_ITEM -> getMythicId(plugin, stack);
            default -> null;
        };
    }

    /**
     * Same routing as the ItemProvider overload, keyed by the loot enum instead.
     */
    public static String getItemId(InstancedDungeonsPlugin plugin, ItemStack stack, LootSource source) {
        if (stack == null || stack.getType().isAir()) return null;
        return switch (source) {
            case ITEMSADDER -> getItemsAdderId(stack);
            case ORAXEN -> getOraxenId(plugin, stack);
            case NEXO -> getNexoId(plugin, stack);
            case MYTHIC_ITEM -> getMythicId(plugin, stack);
            default -> null;
        };
    }

    /**
     * Null means the provider is disabled or absent, the id is unknown to it, or the constant is
     * not one of the four custom providers.
     */
    public static ItemStack createItem(InstancedDungeonsPlugin plugin, ItemProvider source, String itemId, int amount) {
        return switch (source) {
            case ITEMSADDER -> createItemsAdderStack(itemId, amount);
            case ORAXEN -> createOraxenItem(plugin, itemId, amount);
            case NEXO -> createNexoItem(plugin, itemId, amount);
            case MYTHIC_ITEM -> createMythicItem(plugin, itemId, amount);
            default -> null;
        };
    }

    public static ItemStack createItem(InstancedDungeonsPlugin plugin, LootSource source, String itemId, int amount) {
        return switch (source) {
            case ITEMSADDER -> createItemsAdderStack(itemId, amount);
            case ORAXEN -> createOraxenItem(plugin, itemId, amount);
            case NEXO -> createNexoItem(plugin, itemId, amount);
            case MYTHIC_ITEM -> createMythicItem(plugin, itemId, amount);
            default -> null;
        };
    }

    /**
     * Every path returns a new LinkedHashSet, so callers may modify the result. For collection
     * results, its order follows the provider's iteration order.
     */
    public static Set<String> getItemIds(InstancedDungeonsPlugin plugin, ItemProvider source) {
        return switch (source) {
            case ITEMSADDER -> getItemsAdderIds();
            case ORAXEN -> getOraxenIds(plugin);
            case NEXO -> getNexoIds(plugin);
            case MYTHIC_ITEM -> getMythicIds(plugin);
            default -> new LinkedHashSet<>();
        };
    }

    public static Set<String> getLootItemIds(InstancedDungeonsPlugin plugin, LootSource source) {
        return switch (source) {
            case ITEMSADDER -> getItemsAdderIds();
            case ORAXEN -> getOraxenIds(plugin);
            case NEXO -> getNexoIds(plugin);
            case MYTHIC_ITEM -> getMythicIds(plugin);
            default -> new LinkedHashSet<>();
        };
    }

    /**
     * Uppercasing uses Locale.ROOT so that locale-specific casing rules, such as the Turkish
     * dotted capital I, cannot break the match; for example "nexo" becomes NEXO. A name that
     * matches no constant makes valueOf throw IllegalArgumentException, which becomes an empty
     * set.
     */
    public static Set<String> getItemIdsForProvider(InstancedDungeonsPlugin plugin, String providerName) {
        if (providerName == null) return new LinkedHashSet<>();
        try {
            return getItemIds(plugin, ItemProvider.valueOf(providerName.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return new LinkedHashSet<>();
        }
    }

    /**
     * The class is resolved at call time, so a missing class, a missing method or a throwing
     * invoke all end in null. byItemStack is called with a null receiver as a static method, and a
     * null result counts as not a custom item.
     */
    private static String getItemsAdderId(ItemStack stack) {
        try {
            Class<?> clazz = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method byItemStack = clazz.getMethod("byItemStack", ItemStack.class);
            Object customStack = byItemStack.invoke(null, stack);
            if (customStack == null) return null;
            Method getId = customStack.getClass().getMethod("getId");
            Object id = getId.invoke(customStack);
            return id != null ? String.valueOf(id) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up by id through the static getInstance, then unwraps getItemStack's result through
     * toItemStack. Because toItemStack clones plain stacks, setting the amount does not change the
     * object the provider returned.
     */
    private static ItemStack createItemsAdderStack(String itemId, int amount) {
        try {
            Class<?> clazz = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getInstance = clazz.getMethod("getInstance", String.class);
            Object customStack = getInstance.invoke(null, itemId);
            if (customStack == null) return null;
            Method getItemStack = customStack.getClass().getMethod("getItemStack");
            ItemStack stack = toItemStack(getItemStack.invoke(customStack));
            if (stack != null) stack.setAmount(amount);
            return stack;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure, including the class being absent, gives an empty set, so callers cannot tell
     * "nothing registered" apart from "unavailable".
     */
    private static Set<String> getItemsAdderIds() {
        try {
            Class<?> clazz = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method method = clazz.getMethod("getNamespacedIdsInRegistry");
            return toStringSet(method.invoke(null));
        } catch (Exception e) {
            return new LinkedHashSet<>();
        }
    }

    /**
     * Candidate names are tried from left to right, and the first method that accepts an ItemStack
     * and yields a non-blank id wins. It is enough for any one of these names to exist.
     */
    private static String getOraxenId(InstancedDungeonsPlugin plugin, ItemStack stack) {
        if (!plugin.isOraxenEnabled()) return null;
        return invokeStackLookup("io.th0rgal.oraxen.api.OraxenItems", stack, "getIdByItem", "idFromItem", "getItemIdByItem", "getIdFromItem");
    }

    private static ItemStack createOraxenItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isOraxenEnabled()) return null;
        // invokeStringLookup stops at the first name with a one-String overload and returns its
        // result even when that result is null. Later names are reached only when earlier ones are
        // not declared at all.
        Object item = invokeStringLookup("io.th0rgal.oraxen.api.OraxenItems", itemId, "getItemById", "getOptionalItemById", "itemFromId");
        ItemStack stack = toItemStack(item);
        if (stack != null) stack.setAmount(amount);
        return stack;
    }

    private static Set<String> getOraxenIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isOraxenEnabled()) return new LinkedHashSet<>();
        // Whatever the first zero-argument match returns, whether a collection, array, Optional or
        // single value, is normalised by toStringSet.
        return toStringSet(invokeNoArgLookup("io.th0rgal.oraxen.api.OraxenItems", "getItemNames", "getItemIDs", "getItemIds", "itemNames"));
    }

    private static String getNexoId(InstancedDungeonsPlugin plugin, ItemStack stack) {
        if (!plugin.isNexoEnabled()) return null;
        // Same pattern as the ORAXEN path, against a different class and candidate order.
        return invokeStackLookup("com.nexomc.nexo.api.NexoItems", stack, "idFromItem", "getIdByItem", "itemIdFromItem", "getIdFromItem");
    }

    private static ItemStack createNexoItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isNexoEnabled()) return null;
        Object item = invokeStringLookup("com.nexomc.nexo.api.NexoItems", itemId, "itemFromId", "getItemById", "getItemStack", "fromId");
        ItemStack stack = toItemStack(item);
        if (stack != null) stack.setAmount(amount);
        return stack;
    }

    private static Set<String> getNexoIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isNexoEnabled()) return new LinkedHashSet<>();
        return toStringSet(invokeNoArgLookup("com.nexomc.nexo.api.NexoItems", "itemNames", "getItemNames", "getItemIds", "getItemIDs"));
    }

    private static String getMythicId(InstancedDungeonsPlugin plugin, ItemStack stack) {
        // Follows the static inst() accessor, then getItemManager, and returns null as soon as
        // either step yields null.
        if (!plugin.isMythicMobsEnabled()) return null;
        try {
            Object inst = invokeNoArgLookup("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (inst == null) return null;
            Object itemManager = inst.getClass().getMethod("getItemManager").invoke(inst);
            if (itemManager == null) return null;
            Object isMythic = itemManager.getClass().getMethod("isMythicItem", ItemStack.class).invoke(itemManager, stack);
            // Only a Boolean true lets the id be read, so a non-Boolean or false answer means the
            // stack is not handled here.
            if (!(isMythic instanceof Boolean bool) || !bool) return null;
            Object mythicType = itemManager.getClass().getMethod("getMythicTypeFromItem", ItemStack.class).invoke(itemManager, stack);
            // A type whose string form is blank counts as no id.
            return mythicType != null && !String.valueOf(mythicType).isBlank() ? String.valueOf(mythicType) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static ItemStack createMythicItem(InstancedDungeonsPlugin plugin, String itemId, int amount) {
        if (!plugin.isMythicMobsEnabled()) return null;
        try {
            Object inst = invokeNoArgLookup("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (inst == null) return null;
            Object itemManager = inst.getClass().getMethod("getItemManager").invoke(inst);
            if (itemManager == null) return null;

            // getItem may return an Optional or the item itself, and both forms are accepted.
            Object mythicItemOpt = itemManager.getClass().getMethod("getItem", String.class).invoke(itemManager, itemId);
            Object mythicItem = mythicItemOpt instanceof Optional<?> optional ? optional.orElse(null) : mythicItemOpt;
            if (mythicItem == null) return null;

            // Amounts below 1 are raised to 1 here and again on the adapted stack, so an amount of
            // 0 yields a stack of 1. The other providers pass the amount on unchanged.
            Object generated = mythicItem.getClass().getMethod("generateItemStack", int.class).invoke(mythicItem, Math.max(1, amount));
            // Convert the Mythic item stack into a Bukkit one through whichever adapt overload accepts it
            Class<?> bukkitAdapter = Class.forName("io.lumine.mythic.bukkit.BukkitAdapter");
            for (var method : bukkitAdapter.getMethods()) {
                // getMethods has no defined order, so when several adapt overloads accept the
                // generated object, the first one in that array that gives a non-null stack is
                // used. An overload that yields null lets the loop keep trying.
                if (method.getName().equals("adapt") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(generated.getClass())) {
                    ItemStack adapted = toItemStack(method.invoke(null, generated));
                    if (adapted != null) {
                        adapted.setAmount(Math.max(1, amount));
                        return adapted;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same inst() and item-manager chain as the other Mythic helpers, and returns an
     * empty set wherever they would return null.
     */
    private static Set<String> getMythicIds(InstancedDungeonsPlugin plugin) {
        if (!plugin.isMythicMobsEnabled()) return new LinkedHashSet<>();
        try {
            Object inst = invokeNoArgLookup("io.lumine.mythic.bukkit.MythicBukkit", "inst");
            if (inst == null) return new LinkedHashSet<>();
            Object itemManager = inst.getClass().getMethod("getItemManager").invoke(inst);
            if (itemManager == null) return new LinkedHashSet<>();
            Object itemNames = itemManager.getClass().getMethod("getItemNames").invoke(itemManager);
            return toStringSet(itemNames);
        } catch (Exception e) {
            return new LinkedHashSet<>();
        }
    }

    // Tries each candidate static method taking an ItemStack and returns the first non-blank id
    private static String invokeStackLookup(String className, ItemStack stack, String... methodNames) {
        try {
            Class<?> clazz = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : clazz.getMethods()) {
                    if (!method.getName().equals(methodName)) continue;
                    if (method.getParameterCount() != 1) continue;
                    // isAssignableFrom also accepts a parameter declared as a supertype of
                    // ItemStack.
                    if (!ItemStack.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                    Object result = method.invoke(null, stack);
                    // A blank or non-String result does not stop the search, and later overloads
                    // and names are still tried.
                    if (result instanceof String s && !s.isBlank()) return s;
                    // The content of an Optional is converted with String.valueOf, so a non-String
                    // id held inside it still counts.
                    if (result instanceof Optional<?> optional) {
                        Object inner = optional.orElse(null);
                        if (inner != null && !String.valueOf(inner).isBlank()) return String.valueOf(inner);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the raw result for toItemStack to unwrap. Only a single parameter typed exactly as
     * String qualifies.
     */
    private static Object invokeStringLookup(String className, String argument, String... methodNames) {
        try {
            Class<?> clazz = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : clazz.getMethods()) {
                    if (!method.getName().equals(methodName)) continue;
                    if (method.getParameterCount() != 1) continue;
                    if (!String.class.equals(method.getParameterTypes()[0])) continue;
                    return method.invoke(null, argument);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Serves both the id listings and the inst() singleton accessor. It returns the first
     * zero-argument match's result, or null when the class or every name is missing.
     */
    private static Object invokeNoArgLookup(String className, String... methodNames) {
        try {
            Class<?> clazz = Class.forName(className);
            for (String methodName : methodNames) {
                for (Method method : clazz.getMethods()) {
                    if (!method.getName().equals(methodName)) continue;
                    if (method.getParameterCount() != 0) continue;
                    return method.invoke(null);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Unwraps ItemStacks, Optionals and builder-like objects into a cloned ItemStack
    private static ItemStack toItemStack(Object value) {
        if (value == null) return null;
        // Cloning stops a caller's later setAmount from changing the instance the provider handed
        // out.
        if (value instanceof ItemStack stack) return stack.clone();
        // Recursion handles nesting: an Optional holding a builder is first unwrapped and then
        // built.
        if (value instanceof Optional<?> optional) return toItemStack(optional.orElse(null));
        // Builder-style results are unwrapped recursively. The first name that produces a
        // non-null ItemStack wins; a name the object lacks is passed over.
        for (String methodName : new String[]{"build", "buildItem", "toItemStack", "getItemStack"}) {
            try {
                Method method = value.getClass().getMethod(methodName);
                if (method.getParameterCount() != 0) continue;
                Object built = method.invoke(value);
                ItemStack item = toItemStack(built);
                if (item != null) return item;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Flattens a listing result into trimmed, non-empty, de-duplicated strings in encounter order.
     * For example, [" a ", null, "  ", "a", "b"] becomes {a, b}.
     */
    private static Set<String> toStringSet(Object raw) {
        Set<String> result = new LinkedHashSet<>();
        if (raw == null) return result;
        if (raw instanceof Optional<?> optional) return toStringSet(optional.orElse(null));
        if (raw instanceof Collection<?> collection) {
            for (Object entry : collection) {
                if (entry == null) continue;
                String value = String.valueOf(entry).trim();
                if (!value.isEmpty()) result.add(value);
            }
            return result;
        }
        // Array entries get the same null, trim and empty filtering as collection entries.
        if (raw.getClass().isArray()) {
            for (Object entry : (Object[]) raw) {
                if (entry == null) continue;
                String value = String.valueOf(entry).trim();
                if (!value.isEmpty()) result.add(value);
            }
            return result;
        }
        // Any other value becomes a one-element set holding its trimmed string form, or an empty
        // set if that form is blank.
        String value = String.valueOf(raw).trim();
        if (!value.isEmpty()) result.add(value);
        return result;
    }
}
