/*
 * Catalogue of sensor kinds keyed by a numeric id, each with a display name and a projectable
 * flag. Name and flag are filled lazily by define(), which projectable() and getCommercialName()
 * run the first time they find the name still null. fromInt turns an id back into a constant, and
 * isPpk singles out three GNSS constants.
 */
package com.dalvetia.goldilocks.models.msg;

public enum SensorType {
    UNKNOWN(0),
    ANALOG_SNAKE(1),
    UEYE_CAMERA_CCD(2),
    UEYE_CAMERA_NIR(3),
    GIMBAL_CAM_EO(4),
    GIMBAL_CAM_IR(5),
    ANALOG_MICROCAM2(6),
    UEYE_CAMERA_NAV(7),
    U3V_CAMERA_RGB(8),
    REDEDGE_CAMERA(9),
    MOCK_CAMERA(10),
    A7R_CAMERA(11),
    ROBIN_CAMERA(12),
    APX15_GNSS(13),
    UEYE_CAMERA_RGB_HD(14),
    LIDAR_VUX1(15),
    AP20_GNSS(16),
    GIMBAL_CAM_EO_ASIO(17),
    GIMBAL_CAM_IR_ASIO(18),

    GIMBAL_CAM_EO_0TUS_Pix(19),

    GIMBAL_CAM_IR_0TUS_Pix(20),

    SBG_ELLIPSE_GNSS(21),

    MOCK_GNSS(22),

    ASTERX_GNSS(23);

    private final int mId;
    /**
     * Null means define() has not run yet for this constant.
     */
    private String mName;
    /**
     * Stays false unless define() sets it, which happens for five constants.
     */
    private boolean mProjectable;

    SensorType(int id) {
        mId = id;
    }

    /**
     * Every constant has a case that sets a non-null name, so define() runs once per constant; a
     * constant added without a case would return a null name and rerun this switch on every call.
     */
    private void define() {
        switch (this) {
            case UNKNOWN:
                mName = "Unknown sensor";
                break;
            case ANALOG_SNAKE:
                mName = "Front View EO";
                break;
            case UEYE_CAMERA_CCD:
                mName = "DT-3Bands RGB";
                mProjectable = true;
                break;
            case UEYE_CAMERA_NIR:
                mName = "DT-4bands NIR";
                break;
            case GIMBAL_CAM_EO:
                mName = "DT-Eye-XL EO";
                break;
            case GIMBAL_CAM_IR:
            // Fall-through gives these two constants the same display name.
            case ANALOG_MICROCAM2:
                mName = "DT-Eye-XL LWIR";
                break;
            case UEYE_CAMERA_NAV:
                mName = "DT-3Bands NAV";
                break;
            case U3V_CAMERA_RGB:
                mName = "USB3 Vision";
                break;
            case REDEDGE_CAMERA:
                mName = "RedEdge-MX";
                mProjectable = true;
                break;
            case MOCK_CAMERA:
                mName = "Mock";
                mProjectable = true;
                break;
            case A7R_CAMERA:
                mName = "DT-3Bands-XL RGB";
                mProjectable = true;
                break;
            case ROBIN_CAMERA:
                mName = "DT-7Bands";
                break;
            case APX15_GNSS:
                mName = "DT-PPK";
                break;
            case UEYE_CAMERA_RGB_HD:
                mName = "UX11-3B";
                mProjectable = true;
                break;
            case LIDAR_VUX1:
                mName = "DT-Lidar";
                break;
            case AP20_GNSS:
                mName = "DT-PPK-20";
                break;
            case GIMBAL_CAM_EO_ASIO:
                mName = "DT-Eye-XM_EO";
                break;
            case GIMBAL_CAM_IR_ASIO:
                mName = "DT-Eye-XM_LWIR";
                break;
            case GIMBAL_CAM_EO_0TUS_Pix:
                mName = "DT-Eye-PiX_EO";
                break;
            case GIMBAL_CAM_IR_0TUS_Pix:
                mName = "DT-Eye-PiX_LWIR";
                break;
            case SBG_ELLIPSE_GNSS:
                mName = "SBG-Ellipse";
                break;
            case MOCK_GNSS:
                mName = "DT-Mock-GNSS";
                break;
            case ASTERX_GNSS:
                mName = "UX11-PPK";
                break;
        }
    }

    /**
     * Linear scan by id, so ids must stay unique; fromInt(9) gives REDEDGE_CAMERA and fromInt(99)
     * gives UNKNOWN.
     */
    public static SensorType fromInt(int nValue) {
        for (SensorType b : SensorType.values()) {
            if (b.getId() == nValue) {
                return b;
            }
        }
        return SensorType.UNKNOWN;
    }

    public boolean projectable() {
        // The flag is only set inside define(), so skipping this call would report false for
        // projectable types.
        if (null == mName) {
            define();
        }
        return mProjectable;
    }

    public int getId() {
        return mId;
    }

    /**
     * Decided by identity alone, so it needs no define().
     */
    public boolean isPpk() {
        return (this == ASTERX_GNSS
                || this == APX15_GNSS
                || this == AP20_GNSS);
    }


    public String getCommercialName() {
        if (null == mName) {
            define();
        }
        return mName;
    }
}
