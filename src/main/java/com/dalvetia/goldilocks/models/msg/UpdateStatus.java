/*
 * Maps one-character status codes to constants; fromChar compares each constant's char and returns
 * UNKNOWN, the same constant as '?', for any unlisted character.
 */
package com.dalvetia.goldilocks.models.msg;

public enum UpdateStatus {

    UNKNOWN('?'),
    UP_TO_DATE('o'),
    DEBUG('d'),
    UPDATE_FAILED('X'),
    DISCONNECTED('-');

    public final char value;

    public char charValue() {return value;}

    UpdateStatus(char value){
        this.value = value;
    }

    public static UpdateStatus fromChar(char c){
        for (UpdateStatus status: UpdateStatus.values()){
            if (status.value == c){
                return status;
            }
        }
        return UpdateStatus.UNKNOWN;
    }

}
