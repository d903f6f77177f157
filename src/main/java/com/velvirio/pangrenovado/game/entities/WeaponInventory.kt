/*
 * Tracks up to two weapon slots, which slot is selected, the equipped weapon and the spray's ammo.
 * When unlock, cycleNext and restore equip a weapon, they keep selectedIndex and currentWeapon on
 * the same slot. consumeSprayAmmo swaps an emptied spray for the trident, and reset and restore
 * rebuild the slots and set spray ammo to match.
 */
package com.velvirio.pangrenovado.game.entities

class WeaponInventory(
    private val order: List<WeaponType>,
    private val defaultWeapon: WeaponType,
) {
    private val slots = mutableListOf(defaultWeapon)
    private var selectedIndex = 0
    var currentWeapon: WeaponType = defaultWeapon
        private set
    private var sprayAmmoRemaining = 0

    fun reset(defaultWeapon: WeaponType) {
        slots.clear()
        slots += defaultWeapon
        selectedIndex = 0
        currentWeapon = defaultWeapon
        sprayAmmoRemaining = 0
    }

    /**
     * Returns true only when the slot list changed; picking up a weapon already owned returns
     * false but still refills spray ammo and may reselect it.
     */
    fun unlock(weapon: WeaponType, equipOnUnlock: Boolean = true): Boolean {
        val existingIndex = slots.indexOf(weapon)
        if (existingIndex != -1) {
            if (weapon == WeaponType.SPRAY) sprayAmmoRemaining = SPRAY_MAX_AMMO
            if (equipOnUnlock) {
                selectedIndex = existingIndex
                currentWeapon = weapon
            }
            return false
        }

        if (slots.size < MAX_SLOTS) {
            slots += weapon
            if (weapon == WeaponType.SPRAY) sprayAmmoRemaining = SPRAY_MAX_AMMO
            if (equipOnUnlock) {
                selectedIndex = slots.lastIndex
                currentWeapon = weapon
            }
            return true
        }

        // All slots taken: the new weapon replaces the selected one, so it is equipped even when
        // equipOnUnlock is false.
        slots[selectedIndex] = weapon
        if (weapon == WeaponType.SPRAY) sprayAmmoRemaining = SPRAY_MAX_AMMO
        currentWeapon = weapon
        return true
    }

    fun cycleNext() {
        if (slots.isEmpty()) slots += defaultWeapon
        if (slots.size == 1) {
            selectedIndex = 0
            currentWeapon = slots.first()
            return
        }

        // Wraps around, e.g. two slots with index 1 gives (1 + 1) % 2 = 0.
        selectedIndex = (selectedIndex + 1) % slots.size
        currentWeapon = slots[selectedIndex]
    }

    fun availableWeapons(): List<WeaponType> = slots.toList()

    fun selectedWeapon(): WeaponType {
        // Falls back to defaultWeapon if selectedIndex lies outside the current slots.
        return slots.getOrElse(selectedIndex) { defaultWeapon }
    }

    fun sprayRemainingAmmo(): Int {
        return if (currentWeapon == WeaponType.SPRAY) sprayAmmoRemaining else 0
    }

    /**
     * Returns true only on the shot that empties the spray: from a full 50, the fiftieth call
     * drops the count to 0 and switches to the trident.
     */
    fun consumeSprayAmmo(): Boolean {
        if (currentWeapon != WeaponType.SPRAY) return false

        sprayAmmoRemaining = (sprayAmmoRemaining - 1).coerceAtLeast(0)
        if (sprayAmmoRemaining > 0) return false

        // Spray is empty: fall back to the trident.
        val tridentIndex = slots.indexOf(WeaponType.TRIDENT)
        if (tridentIndex != -1) {
            slots.removeAt(selectedIndex)
            // Removing the spray shifts later slots left, so the trident's index is looked up
            // again; e.g. [SPRAY, TRIDENT] at index 0 becomes [TRIDENT] at index 0.
            selectedIndex = if (tridentIndex >= selectedIndex) {
                slots.indexOf(WeaponType.TRIDENT).coerceAtLeast(0)
            } else {
                tridentIndex
            }
            currentWeapon = WeaponType.TRIDENT
        } else {
            // With no trident slot, the spray's own slot becomes the trident.
            slots[selectedIndex] = WeaponType.TRIDENT
            currentWeapon = WeaponType.TRIDENT
        }
        return true
    }

    fun hasWeapon(weapon: WeaponType): Boolean = weapon in slots

    fun restore(weapons: List<WeaponType>, selectedWeapon: WeaponType?) {
        slots.clear()
        val unlocked = weapons
            .distinct()
            .filter { it in order }

        if (unlocked.isEmpty()) {
            slots += defaultWeapon
        } else {
            // With BASIC as default, [SPRAY, SPRAY, TWIN] becomes [SPRAY, TWIN], then BASIC is put
            // first and the list is trimmed to [BASIC, SPRAY].
            slots += unlocked.take(MAX_SLOTS)
            if (defaultWeapon !in slots) {
                slots.add(0, defaultWeapon)
                while (slots.size > MAX_SLOTS) slots.removeLast()
            }
        }

        // A missing saved selection, or one no longer in the slots, falls back to the first slot.
        selectedIndex = selectedWeapon?.let { slots.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        currentWeapon = slots[selectedIndex]
        sprayAmmoRemaining = if (WeaponType.SPRAY in slots) SPRAY_MAX_AMMO else 0
    }

    companion object {
        private const val MAX_SLOTS = 2
        private const val SPRAY_MAX_AMMO = 50
    }
}
