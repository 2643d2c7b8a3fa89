/*
 * Holds a power meter's capabilities in one of two forms. V2 packs a bike type and a crank type
 * into one byte; V3 keeps separate bike type, crank position and pairing values. The V2
 * constructors and the crank and bike type setters rebuild the byte through init or setDevCaps.
 * Objects constructed as V3 keep their byte at 0. toString prints the decoded fields followed by
 * the byte as eight binary digits.
 */
package stages;

import android.util.Log;

@SuppressWarnings("CanBeFinal")
public class DeviceCapabilities {
  public
  enum Generation{V2,V3};

  private Generation generation;
  public BikePowerTypes.CrankType crankType;

  public BikePowerTypes.BikeTypeV3 bikeTypeV3 = null;
  public BikePowerTypes.CrankPosition crankPosition;
  public BikePowerTypes.CrankPairing crankPairing;

  public BikePowerTypes.BikeType bikeType;
  public int crankFlags;

  /**
   * Local copies of the bit offsets defined in BikePowerTypes.
   */
  private final int crankTypePos = BikePowerTypes.crankTypePos;
  private final int bikeTypePos = BikePowerTypes.bikeTypePos;

  public final static int crankFlagsPos = BikePowerTypes.crankFlagsPos;

  /**
   * The packed V2 byte. It stays 0 for V3 objects, because setDevCaps returns early for them.
   */
  private byte deviceCapabilities;

  public DeviceCapabilities() {
    generation = Generation.V2;
    // Standard crank and general bike, which packs to a byte of 0.
    init(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_STANDARD.val, BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL.val);
  }

  public DeviceCapabilities(BikePowerTypes.BikeTypeV3 bt,
                            BikePowerTypes.CrankPosition cp,
                            BikePowerTypes.CrankPairing cpair) {
    generation = Generation.V3;
    bikeTypeV3 = bt;
    crankPosition = cp;
    crankPairing = cpair;
    bikeType = null;
  }

  /**
   * With isV3 false, only the generation is set and the three codes are ignored.
   */
  public DeviceCapabilities(int bt, int cp, int cpair, boolean isV3) {
    if (isV3) {
      generation = Generation.V3;
      // Each lookup gives null for an unknown code, which leaves that field null.
      bikeTypeV3 = BikePowerTypes.BikeTypeV3.fromInt(bt);
      crankPosition = BikePowerTypes.CrankPosition.fromInt(cp);
      crankPairing = BikePowerTypes.CrankPairing.fromInt(cpair);
      bikeType = null;
    } else {
      generation = Generation.V2;
    }
  }

  public DeviceCapabilities(BikePowerTypes.BikeType bt, BikePowerTypes.CrankType ct) {
    generation = Generation.V2;
    init(ct.val, bt.val);
  }

  /**
   * The crank code must match a constant, since setDevCaps reads its val; the flags are reset to
   * 0.
   */
  private void init(int ctInt, int btInt) {
    crankFlags = 0;

    crankType = BikePowerTypes.CrankType.getCrankTypeFromCapability(ctInt);
    bikeType = BikePowerTypes.BikeType.getBikeTypeFromCapability(btInt);

    setDevCaps();
  }

  public DeviceCapabilities(int capabilities) {
    generation = Generation.V2;
    // E.g. 0x21 gives crank type 2 (RIGHT_PEDAL) and bike type 1 (ROAD); bits 6 and up are
    // dropped. A bike code with no constant leaves bikeType null and keeps its bits.
    deviceCapabilities = (byte) capabilities;
    init((capabilities >> crankTypePos) & 0x3, (capabilities >> bikeTypePos) & 0xF);
  }

  public boolean isGen3(){
    return generation.equals(Generation.V3);
  }
  public boolean isGen2(){
    return generation.equals(Generation.V2);
  }
  void getBikeType(){}
  void getCrankType() {}
  void getCrankFlags() {}

  public int getAsInt() {
    // Widening the signed byte makes values with bit 7 set negative; for example, flags of 2 give
    // 0x80, which returns -128.
    return (int) deviceCapabilities;
  }

  /**
   * Rebuilds the byte from the flags, crank type and bike type. For example, RIGHT_PEDAL (2) with
   * ROAD_RIGHT (5) gives (2<<4)|5 = 0x25. When bikeType is null, the bike bits already in the byte
   * are read back and kept.
   */
  private void setDevCaps() {
    if(generation == Generation.V3) {
      return;
    }
    deviceCapabilities = (byte) ((
      (crankFlags << crankFlagsPos)
        | (crankType.val << crankTypePos)
        | ((bikeType != null ? bikeType.val : (deviceCapabilities >> bikeTypePos) & 0xF) << bikeTypePos)
    ));
  }

  public void setCrankType(BikePowerTypes.CrankType type) {
    crankType = type;
    setDevCaps();
  }

  /**
   * Crank position and pairing are not part of the byte, so these two setters do not rebuild it.
   */
  public void setCrankPosition(BikePowerTypes.CrankPosition cp) {
    crankPosition = cp;
  }

  public void setCrankPairing(BikePowerTypes.CrankPairing cp) {
    crankPairing = cp;
  }

  public void setBikeType(BikePowerTypes.BikeType t) {
    bikeType = t;
    setDevCaps();
  }

  /**
   * A V2 object with a null bike or crank type, or a V3 object with a null bikeTypeV3, throws
   * inside the try. The warning is logged, and only the binary byte is returned.
   */
  public String toString() {
    String s = "";

    try {
      if(isGen2())
        s = String.format("BikeType=%s CrankType=%s; ",bikeType.val, crankType.val);
      else
        s = String.format("BikeType=%s CrankPosition=%s; ",bikeTypeV3.val, crankPosition);
    } catch(NullPointerException e) {
      Log.w("devCaps", "Null pointer");
    }

    // Masking with 0xFF drops the sign extension, and the padding keeps eight digits, so 0x21
    // prints as 00100001.
    s += String.format("%8s",
        Integer.toBinaryString(deviceCapabilities & 0xFF)
    ).replace(' ', '0');
    return s;
  }
}
