/*
 * Orders NamedItem objects by name with the default-locale Collator, so names compare by language
 * rules rather than by char code.
 */
package com.obnomex.p4p.model;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator {
    public static final Comparator<NamedItem> NAME_ORDER =
        new Comparator<NamedItem>() {
            @Override
            public final int compare(final NamedItem left, final NamedItem right) {
                return Collator.getInstance().compare(left.getName(), right.getName());
            }
        };

    /**
     * Inner non-static class: each NamedItem needs an enclosing NameComparator instance.
     */
    public class NamedItem {

        private String name;

        public String getName() {
            return name;
        }

    }

}
