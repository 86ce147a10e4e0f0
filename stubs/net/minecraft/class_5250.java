// Stand-in for Minecraft's MutableText (class_5250): text with a style and appended texts; a click command shows beside it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String text) { this.text = text; }

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(text);
        if (style.click != null) b.append("(").append(style.click.command()).append(") ");
        for (class_2561 s : siblings) b.append(s);
        return b.toString();
    }
}
