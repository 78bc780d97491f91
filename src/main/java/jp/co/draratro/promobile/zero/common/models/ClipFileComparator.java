/*
 * Sorts a caller-supplied list of ClipFileData in place by name, creation date, duration or
 * whether a memo exists, chosen by a sort-key string. sort() orders the list by creation date
 * first and then re-sorts it with compare. Clips with equal keys therefore stay in date order, and
 * the whole list is reversed when descending order is requested.
 */
package jp.co.draratro.promobile.zero.common.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * This class compares {@link ClipFileData}.
 */
public class ClipFileComparator implements Comparator<ClipFileData>, Serializable {

    static final long serialVersionUID = 1;
    private static final Logger2 logger = LoggerFactory.getLogger(ClipFileComparator.class);

    private final String sortKey;
    private final boolean ascending;
    /**
     * The caller's list is stored as given, and sort() reorders that same list in place.
     */
    private final List<ClipFileData> clips;

    public ClipFileComparator(String sortKey, boolean ascending, List<ClipFileData> clips){
        this.sortKey = sortKey;
        this.ascending = ascending;
        this.clips = clips;
    }


    /**
     * Nulls sort after every non-null string, so compareStrings(null, "a") returns 1 and clips
     * with a missing name or date go last in ascending order. Non-null strings use compareTo,
     * which is case-sensitive: "Zed" sorts before "apple".
     */
    private int compareStrings(String stringA, String stringB) {
        if ((null == stringA) && (null == stringB)) {
            return 0;
        }
        if (null == stringA) {
            return 1;
        }
        if (null == stringB) {
            return -1;
        }
        return stringA.compareTo(stringB);
    }

    /**
     * Yields 1 or -1 and never 0, so two clips without a memo compare as Long.compare(-1, -1) = 0.
     * In ascending order, clips with no memo or an empty one come before clips that have one.
     */
    private int hasMemo(ClipFileData clip) {
        if (clip.getMeta() != null) {
            if (clip.getMeta().getDescription() != null && !clip.getMeta().getDescription().isEmpty()) {
                return 1;
            }
        }
        return -1;
    }


    @Override
    public int compare(ClipFileData clipA, ClipFileData clipB) {

        int comparison = 0;
        if ("Name".equals(sortKey)) {
            comparison = compareStrings(clipA.getClipName(), clipB.getClipName());
        } else if ("Order Created".equals(sortKey)) {
            comparison = compareStrings(clipA.getCreationDate(), clipB.getCreationDate());
        } else if ("Order Duration".equals(sortKey)) {
            comparison = Long.compare(clipA.getDurationUs(), clipB.getDurationUs());
        } else if ("Order Memo".equals(sortKey)) {
            comparison = Long.compare(hasMemo(clipA), hasMemo(clipB));
        } else {
            // An unknown key makes every pair compare equal, so sort() keeps the creation-date
            // order of its first pass and logs this warning on every comparison.
            logger.warn("compare : Invalid sort target = " + sortKey);
        }
        return comparison;
    }



    public void sort() {

        // Pre-sort by creation date so that clips with equal keys stay in date order
        Collections.sort(clips, new Comparator<ClipFileData>(){
            @Override
            public int compare(final ClipFileData object1, final ClipFileData object2) {
                return compareStrings(object1.getCreationDate(), object2.getCreationDate());
            }
        });
        // Collections.sort is stable, so clips whose keys tie keep the creation-date order set by
        // the first pass.
        Collections.sort(clips, this);

        // Reversing after sorting also reverses ties and nulls: equal-key clips come out newest
        // date first, and null keys come out at the front.
        if (! ascending) {
            Collections.reverse(clips);
        }
    }

}
