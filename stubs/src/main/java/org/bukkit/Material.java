// Stand-in for Bukkit's Material: the fallback item of the plug-in and the items its config.yml names.
package org.bukkit;

public enum Material {
    DIAMOND_SWORD, NETHER_STAR, BLAZE_ROD
}
