/*
 * Decodes a packet carrying a single 16-bit appearance code and maps it to the nested enum through
 * a lookup table built once when the enum class loads. The constructor reads the decoder, so the
 * packet keeps only the resolved enum value.
 */
package com.prinonor.connector.packets.general;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class AppearencePacket extends Packet {

    /**
     * Null when the received code has no matching constant, because the lookup returns null for
     * missing keys.
     */
    private final AppearenceType appearence;

    public AppearencePacket(Decoder dec) {
        super(Type.AppearencePacket);
        // Consumes two bytes from the decoder; for example a raw value of 833 resolves to
        // HRM_BELT, while 100 resolves to null.
        this.appearence = AppearenceType.fromCode(dec.uint16());
    }

    public AppearenceType getAppearance() {
        return appearence;
    }

    @Override
    public String toString() {
        return "AppearencePacket [appearance=" + appearence + "]";
    }

    public enum AppearenceType {
        UNKNOWN(0),
        GEN_PHONE(64),
        GEN_COMPUTER(128),
        GEN_WATCH(192),
        WAT_SPORTS(193),
        GEN_CLOCK(256),
        GEN_DISP(320),
        GEN_REMOTE(384),
        GEN_EYEGLASS(448),
        GEN_TAG(512),
        GEN_KEYRING(576),
        GEN_MEDIA(640),
        GEN_BARCODE(704),
        GEN_THERMOMETER(768),
        THERMO_EAR(769),
        GEN_HRM(832),
        HRM_BELT(833),
        GEN_BLOOD_PRESSURE(896),
        BLOOD_PRESSUE_ARM(897),
        BLOOD_PRESSURE_WRITST(898),
        HID(960),
        KEYBOARD(961),
        MOUSE(962),
        JOYSTICK(963),
        GAMEPAD(964),
        DIGITIZER_TABLET(965),
        CARD_READER(966),
        DIGITAL_PEN(967),
        BARCODE_SCANNER(968),
        GEN_GLUCOSE_METER(1024),
        GEN_RUN_WALK(1088),
        RUN_WALK_INSHOE(1089),
        RUN_WALK_ON_SHOE(1090),
        RUN_WALK_ONHIP(1091),
        GEN_CYC(1152),
        CYC_COMPUTER(1153),
        CYC_SPEED(1154),
        CYC_CADENCE(1155),
        CYC_POWER(1156),
        CYC_SPEED_CADENCE(1157),
        GEN_PULSE_OXIMETER(3136),
        FINGERTIP(3137),
        WRIST_WORN(3138),
        GEN_WEIGHT_SCALE(3200),
        GEN_OUTDOOR_SPORTS(5184),
        LOCATION_DISP_DEVICE(5185),
        LOCATION_NAVIGATION_DISP_DEVICE(5186),
        LOCATION_POD(5187),
        LOCATION_NAVIGATION_POD(5188);

        /**
         * Maps each numeric code to its constant and is filled from values() in the static block,
         * so a duplicated code would let the later constant replace the earlier one.
         */
        private static final SparseArray<AppearenceType> CODE_LOOKUP;
        static {
            CODE_LOOKUP = new SparseArray<AppearencePacket.AppearenceType>();
            for (AppearenceType c : values())
                CODE_LOOKUP.put(c.getCode(), c);
        }
        private final int code;

        private AppearenceType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static AppearenceType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
