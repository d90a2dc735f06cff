/*
 * Collects one upload's pictures: list positions become 1-based part numbers, and spin pictures
 * are keyed by their part-name number. The getters return the live collections, which callers fill
 * directly.
 */
package de.britero.easyclaim.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPictures
{
    private final List<byte[]> pictures = new ArrayList<>();
    private final Map<Integer, byte[]> spinPicture = new HashMap<>();

    public List<byte[]> getPictures()
    {
        return pictures;
    }

    public Map<Integer, byte[]> getSpinPicture()
    {
        return spinPicture;
    }
}
