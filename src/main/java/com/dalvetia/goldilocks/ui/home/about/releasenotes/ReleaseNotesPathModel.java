/*
 * Holds a release-notes path plus an expanded flag for the UI, and sorts such paths by the version
 * number found in the path. compareTo hands off to compareVersion, which reads major, minor and
 * patch numbers from the path text on every call.
 */
package com.dalvetia.goldilocks.ui.home.about.releasenotes;

import java.util.Objects;

public class ReleaseNotesPathModel implements Comparable<ReleaseNotesPathModel>
{
    private String mPath;
    private boolean isExpanded;

    @Override
    public int compareTo(ReleaseNotesPathModel other)
    {
        // Ordering looks only at the version read from mPath. isExpanded plays no part.
        return compareVersion(other);
    }

    public ReleaseNotesPathModel(String path)
    {
        mPath = path;
        // A new model always starts collapsed.
        isExpanded = false;
    }

    public String getPath()
    {
        return mPath;
    }

    public boolean isExpanded()
    {
        return isExpanded;
    }

    public void setExpanded(boolean expanded)
    {
        isExpanded = expanded;
    }

    @Override
    public String toString()
    {
        return "ReleaseNotesPathModel{" + "mPath='" + mPath + '\'' + ", isExpanded=" + isExpanded + '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ReleaseNotesPathModel that = (ReleaseNotesPathModel) o;
        // Equality and the hash use both the path and the expanded flag, so toggling isExpanded
        // changes both.
        return isExpanded == that.isExpanded && Objects.equals(mPath, that.mPath);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mPath, isExpanded);
    }

    //the third path segment holds the version, its numbers separated by '_'
    public int compareVersion(ReleaseNotesPathModel pathToCompareWith)
    {

        //Verify major number
        int majorNb = parseVersionPart(0);
        // Numbers are compared as ints, not as text. For "notes/en/2_10_3" against
        // "notes/en/2_9_7", major is 2 for both, then minor 10 > 9 gives a positive result, where
        // a string comparison would put "10" before "9".
        int majorNbToCompareWith = pathToCompareWith.parseVersionPart(0);

        if (majorNb != majorNbToCompareWith)
        {//different major release
            return Integer.compare(majorNb, majorNbToCompareWith);
        }

        //Verify minor number
        int minorNb = parseVersionPart(1);
        int minorNbToCompareWith = pathToCompareWith.parseVersionPart(1);

        if (minorNb != minorNbToCompareWith)
        {//different minor release
            return Integer.compare(minorNb, minorNbToCompareWith);
        }

        //Verify patch number
        int patchNb = parseVersionPart(2);
        int patchNbToCompareWith = pathToCompareWith.parseVersionPart(2);

        // The result is decided by patch only when major and minor are both equal.
        return Integer.compare(patchNb, patchNbToCompareWith);
    }

    //the third path segment holds the version, its numbers separated by '_'
    //indexInVersionName => 0 = major, 1 = minor, 2 = patch
    private int parseVersionPart(int indexInVersionName)
    {
        // Split on "/" and take index 2, then split that on "_". "notes/en/2_10_3" gives "2_10_3",
        // then ["2","10","3"]. A leading "/" adds an empty first segment, which shifts the index.
        // Too few segments or parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        return Integer.parseInt(mPath.split("/")[2].split("_")[indexInVersionName]);
    }
}
