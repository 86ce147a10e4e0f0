// Stand-in for Minecraft's Hand (class_1268): only the main hand is used here.
package net.minecraft;

public enum class_1268 { field_5808 }
