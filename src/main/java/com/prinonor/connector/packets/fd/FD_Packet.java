package com.prinonor.connector.packets.fd;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

import java.util.Arrays;

/**
 * Packet carrying the raw remaining bytes of the received data.
 */
public class FD_Packet extends Packet
{
  // Constructor Method
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param decoder decoder
   */
  public FD_Packet(Decoder decoder)
  {
    super ( Type.FD_Packet );

    // There is no length check: whatever remains in the decoder, including nothing, is kept as the
    // payload.
    this.data = decoder.copyRemaining ();
  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Get data
   * @return data
   */
  public byte[] getData()
  {
    // A copy is handed out so callers cannot change the stored bytes. Each call allocates a new
    // array.
    return Arrays.copyOf (this.data, this.data.length);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "FD_Packet [data=" + Arrays.toString(this.data) + "]";
  }

  // Private
  // --------------------------------------------------------------------------------

  private final byte[] data;

} // class FD_Packet
