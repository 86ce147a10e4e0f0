// Stand-in for Minecraft's ActionResult (class_1269): PASS (field_5811) and FAIL (field_5814).
package net.minecraft;

public enum class_1269 { field_5811, field_5814 }
