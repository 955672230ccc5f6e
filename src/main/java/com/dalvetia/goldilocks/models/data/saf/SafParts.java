package com.dalvetia.goldilocks.models.data.saf;

/**
 * The two texts of a SAF document that SafBinder sends to the ground station: the name part goes
 * out as the MA name message, the text part as the fixed and extended text messages.
 */
public final class SafParts {
    private final String namePart;
    private final String textPart;

    /**
     * @param namePart the text of the MA name message
     * @param textPart the text split over the MA fixed (first 32 bytes) and extended messages
     */
    public SafParts(String namePart, String textPart) {
        this.namePart = namePart;
        this.textPart = textPart;
    }

    public String getNamePart() {
        return namePart;
    }

    public String getTextPart() {
        return textPart;
    }
}
