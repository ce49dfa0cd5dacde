package com.greedygame.android.core.utilities;

import java.util.ArrayList;

/**
 * Keeps only the newest entries: adding past the bound drops the oldest.
 */
public class SizeBoundArrayList<E> extends ArrayList<E> {

    public static final int BOUND = 3;

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > BOUND) {
            remove(0);
        }
        return true;
    }
}
