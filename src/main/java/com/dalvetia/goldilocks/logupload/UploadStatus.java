/*
 * Lists the upload states with a stored id, a display string resource and a ranking. Ranking
 * differs from declaration order: UNKNOWN is 0 and TO_BE_DOWNLOADED is 1 although they are
 * declared late, so ordering must use getRanking, not ordinal.
 */
package com.dalvetia.goldilocks.logupload;

import com.delair.delairflightdeck.R;

public enum UploadStatus
{
	DO_NOT_UPLOAD("do_not_upload", R.string.do_not_upload, 2),
	TO_BE_UPLOADED("to_be_uploaded", R.string.to_be_uploaded, 3),
	UPLOADING("uploading", R.string.uploading, 4),
	UPLOADED("uploaded", R.string.uploaded, 5),
	DELETED("deleted", R.string.deleted, 6),
    UNKNOWN("unknown", R.string.unknown, 0),
    TO_BE_DOWNLOADED("to_be_downloaded", R.string.to_be_downloaded, 1),
    /**
     * Ranked 99, above every other status, and shown with the unknown string.
     */
    UNUSED_MAX("unused_max", R.string.unknown, 99);

    private String mId;
    private int mNameResId;
    private int mRanking;

    UploadStatus(String id, int nameResId, int ranking)
    {
        mId = id;
        mNameResId = nameResId;
        mRanking = ranking;
    }//END UploadStatus

    /**
     * Matching is exact and case-sensitive on the stored id. A null or unmatched id returns
     * UNKNOWN instead of throwing, because equals is called on the constant's id.
     */
    public static UploadStatus fromId(String id)
    {
        for(UploadStatus status: values())
        {
            if(status.mId.equals(id))
                return status;
        }//END for each status

        return UNKNOWN;
    }//END fromId(String)

    public String getId()
    {
        return mId;
    }//END getId()

    public int getDisplayStringResId()
    {
        return mNameResId;
    }//END getDisplayStringResId()

    public int getRanking()
    {
        return mRanking;
    }//END getRanking()
}//END UploadStatus
